/*
 * Base of the module's result and callback objects, carrying the small static helpers that many
 * classes share. The helpers resolve a theme attribute against a view's context and compare
 * values null-safely. They also binary-search a sorted long key array, close a stream while
 * keeping an earlier failure as the primary one, and test class assignability. Subclasses that act
 * as callbacks override onError; the base versions ignore the call.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;

public abstract class AttrResolver {
    /**
     * Fixed at construction; 0 unless a subclass passes another value.
     */
    public final int kind;

    public AttrResolver() {
        this(0);
    }

    public AttrResolver(int kind) {
        this.kind = kind;
    }

    /**
     * Called with the failure of the work this callback waits for.
     */
    public void onError(Throwable th) {
    }

    /**
     * Resolves attr in the theme of the view's context, following references, so a colour set as
     * "@color/x" comes back with resourceId pointing at that colour. A theme that does not set
     * attr throws IllegalArgumentException naming the view class and the attribute.
     */
    public static TypedValue resolveAttribute(View view, int attr) {
        Context context = view.getContext();
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            String name;
            try {
                name = context.getResources().getResourceEntryName(attr);
            } catch (Resources.NotFoundException e) {
                name = "0x" + Integer.toHexString(attr);
            }
            throw new IllegalArgumentException(view.getClass().getName() + " needs the theme attribute "
                    + name + ", which the current theme does not set.");
        }
        return value;
    }

    /**
     * Same as resolveAttribute; the licences screen passes the result to ThemeColors.colorFromAttr.
     */
    public static TypedValue resolveAttr(View view, int attr) {
        return resolveAttribute(view, attr);
    }

    /**
     * Null-safe equality: two nulls are equal, and otherwise first.equals(second) decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equal(Object first, Object second) {
        return areEqual(first, second);
    }

    /**
     * Searches the first count entries of keys, which must be sorted ascending. Returns the index
     * of key, or the complement of the insertion point when it is absent: for keys [3, 8, 20] and
     * count 3, key 8 gives 1 and key 10 gives ~2 = -3.
     */
    public static int binarySearch(long[] keys, int count, long key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midKey = keys[mid];
            if (midKey < key) {
                low = mid + 1;
            } else if (midKey > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }

    /**
     * Closes closeable after the block that used it ended. With a null cause a close failure is
     * thrown; otherwise it is added to cause as suppressed, so the caller can rethrow cause.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        Equality.closeSuppressed(closeable, cause);
    }

    /**
     * True when a value of type can be stored where target is expected, for example type Timer or
     * a Timer subclass with target Timer.
     */
    public static boolean isAssignable(Class<?> type, Class<?> target) {
        return type != null && target.isAssignableFrom(type);
    }
}
