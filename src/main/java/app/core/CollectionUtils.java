/*
 * Small collection helpers: the size to presize a copy with (10 when the iterable is not a
 * collection), and an iterable copied into a list in iteration order.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    public static List toList(Iterable iterable) {
        ArrayList list = new ArrayList(collectionSizeOrDefault(iterable));
        CollectionOps.addAll(list, iterable);
        return list;
    }
}
