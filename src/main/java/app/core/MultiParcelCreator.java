/*
 * Rebuilds saved-state objects from a Parcel, and the kind byte chosen at construction picks the
 * type. Kind 0 gives the shared AbsSavedState.EMPTY_STATE, kinds 1 to 3 give ListItemState,
 * TabState and ScrollState, and any other value falls through to SavedState2. Both
 * createFromParcel overloads and newArray switch on the same values, so a new kind has to be added
 * to all three to keep instances and arrays of the same type.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable creator shared by several saved-state classes, selected by {@code kind}. */
public final class MultiParcelCreator implements Parcelable.ClassLoaderCreator {
    /**
     * Values outside 0 to 3 are not rejected; they are treated as SavedState2.
     */
    public final byte kind;

    public MultiParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        switch (kind) {
            case 0 -> {
                // The empty state carries no parent state, so a non-null nested Parcelable means
                // the data does not fit this kind; IRequest.fail is called and null is returned
                // instead of an instance.
                Parcelable superState = parcel.readParcelable(classLoader);
                if (superState != null) {
                    IRequest.fail("superState must be null");
                    return null;
                }
                return AbsSavedState.EMPTY_STATE;
            }
            case 1 -> {
                return new ListItemState(parcel, classLoader);
            }
            case 2 -> {
                return new TabState(parcel, classLoader);
            }
            case 3 -> {
                return new ScrollState(parcel, classLoader);
            }
            default -> {
                return new SavedState2(parcel, classLoader);
            }
        }
    }

    @Override

    public final Object[] newArray(int size) {
        switch (kind) {
            case 0 -> {
                return new AbsSavedState[size];
            }
            case 1 -> {
                return new ListItemState[size];
            }
            case 2 -> {
                return new TabState[size];
            }
            case 3 -> {
                return new ScrollState[size];
            }
            default -> {
                return new SavedState2[size];
            }
        }
    }

    @Override

    public final Object createFromParcel(Parcel parcel) {
        // Same mapping as the overload above, but null is passed as the loader to readParcelable
        // and to each constructor.
        switch (kind) {
            case 0 -> {
                Parcelable superState = parcel.readParcelable(null);
                if (superState != null) {
                    IRequest.fail("superState must be null");
                    return null;
                }
                return AbsSavedState.EMPTY_STATE;
            }
            case 1 -> {
                return new ListItemState(parcel, null);
            }
            case 2 -> {
                return new TabState(parcel, null);
            }
            case 3 -> {
                return new ScrollState(parcel, null);
            }
            default -> {
                return new SavedState2(parcel, null);
            }
        }
    }
}
