/*
 * Comparator whose kind byte picks one of four orderings: views by top edge, ProcessInfo by
 * sortKey, ModeEntry by mode rank, and SizedEntry by entry size, largest first.
 */
package app.core;

import android.view.View;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final byte kind;

    public SortComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
            case 0: {
                View firstView = (View) left;
                View secondView = (View) right;
                // Sorts ascending by top edge; for example, tops 40 and 10 give 30, so the view at
                // 10 sorts first.
                return firstView.getTop() - secondView.getTop();
            }
            case 1:
                // Boxes the left key and compares it numerically with the autoboxed right key,
                // giving ascending sortKey order.
                return Long.valueOf(((ProcessInfo) left).sortKey)
                    .compareTo(((ProcessInfo) right).sortKey);
            case 2: {
                // Map each mode's ordinal to a rank and compare the ranks
                int leftKind = Strings.ordinal(((ModeEntry) left).mode);
                Integer leftRank;
                if (leftKind != 0) {
                    if (leftKind != 1) {
                        if (leftKind != 2) {
                            // Only ordinals 0, 1 and 2 have a rank; any other mode ordinal throws
                            // XposedServiceException.
                            throw new XposedServiceException();
                        }
                        leftRank = 2;
                    } else {
                        leftRank = 1;
                    }
                } else {
                    leftRank = 0;
                }
                Integer rightRank = 0;
                int rightKind = Strings.ordinal(((ModeEntry) right).mode);
                if (rightKind != 0) {
                    if (rightKind != 1) {
                        if (rightKind != 2) {
                            throw new XposedServiceException();
                        }
                        // For example, left ordinal 2 against right ordinal 0 gives
                        // 2.compareTo(0) = 1.
                        rightRank = 2;
                    } else {
                        rightRank = 1;
                    }
                }
                return leftRank.compareTo(rightRank);
            }
            // Any kind above 2 treats both arguments as SizedEntry; for example, sizes 5 and 9
            // place 9 first.
            default:
                // Descending order
                return Long.valueOf(((SizedEntry) right).entry.size)
                    .compareTo(Long.valueOf(((SizedEntry) left).entry.size));
        }
    }
}
