/*
 * Static helpers for Object and int arrays: wrapping as an iterable source, range copies through
 * System.arraycopy, bounds-checked lookup, joining to a string and conversion to a list. Ranges
 * are given as start and end indexes, and the number of elements copied is end minus start.
 */
package app.core;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils extends Equality {

    /**
     * An empty array gives the shared EMPTY source; any other array is wrapped without being
     * copied.
     */
    public static IterableSource wrapArray(final Object[] asList) {
        if (asList.length == 0) {
            return EmptyIterable.EMPTY;
        }
        ArrayWrapper wrapper = new ArrayWrapper();
        wrapper.array = asList;
        VarHandle.storeStoreFence();
        return wrapper;
    }

    /**
     * The source array comes fourth and the destination fifth. For example, start 2 and end 5 copy
     * source[2..4] into dest starting at destOffset.
     */
    public static void copyInts(final int destOffset, int startIndex, int endIndex, int[] iArr, int[] iArr2) {
        iArr.getClass();
        iArr2.getClass();
        System.arraycopy(iArr, startIndex, iArr2, destOffset, endIndex - startIndex);
    }

    public static void copyObjects(Object[] source, Object[] destination, int destOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destOffset, endIndex - startIndex);
    }

    public static void copyObjectsDefaulted(Object[] source, Object[] destination, int startIndex, int endIndex, int defaultMask) {
        // The destination offset is always 0, and bit 4 of defaultMask forces the start to 0.
        copyObjects(source, destination, 0, (defaultMask & 4) != 0 ? 0 : startIndex, endIndex);
    }

    public static Object getOrNull(Object[] objArr, int i) {
        objArr.getClass();
        // Returns null instead of throwing for an index that is negative or at least the array
        // length.
        if (i < 0 || i >= objArr.length) {
            return null;
        }
        return objArr[i];
    }

    public static String joinToString(Object[] objArr, Function transform) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Appending to a StringBuilder returns the builder itself, so appendableAppend is sb.
        // Separator appends come before every element after the first, and each element is written
        // by appendValue using transform.
        Appendable appendableAppend = sb.append((CharSequence) "");
        int count = 0;
        for (Object obj : objArr) {
            count++;
            if (count > 1) {
                appendableAppend.append((CharSequence) "");
            }
            CompatHelper.appendValue(sb, obj, transform);
        }
        appendableAppend.append((CharSequence) "");
        return sb.toString();
    }

    public static List toList(Object[] objArr) {
        objArr.getClass();
        int length = objArr.length;
        // Zero elements give EmptyList.INSTANCE and one element gives a singleton list. Larger
        // arrays are copied first, so later writes to the array do not show in the list.
        return length != 0 ? length != 1 ? Arrays.asList(Arrays.copyOf(objArr, objArr.length)) : ThemeColors.singletonList(objArr[0]) : EmptyList.INSTANCE;
    }
}
