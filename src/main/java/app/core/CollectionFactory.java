/*
 * Read-only single-element lists and sets of arrays.
 */
package app.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionFactory {
    private CollectionFactory() {
    }

    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    public static Set setOf(Object[] elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
