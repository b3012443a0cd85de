/*
 * List helpers of the discovery code: concatenation, first and single element.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Builds a new ArrayList holding first's elements followed by second's, leaving both inputs
     * unchanged and keeping duplicates, so [a, b] and [b] give [a, b, b].
     */
    public static ArrayList concat(Collection first, Collection second) {
        ArrayList result = new ArrayList(first);
        result.addAll(second);
        return result;
    }

    public static ArrayList concatArray(Collection first, Object[] second) {
        return concat(first, Arrays.asList(second));
    }

    public static Object first(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }

    /**
     * An empty list throws NoSuchElementException and two or more elements throw
     * IllegalArgumentException, so only a one-element list returns a value.
     */
    public static Object single(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        if (list.size() > 1) throw new IllegalArgumentException("List has more than one element.");
        return list.get(0);
    }
}
