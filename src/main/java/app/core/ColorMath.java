/*
 * Set helper used for fixed name sets (ServiceStates, kept cache file names).
 */
package app.core;

import java.util.Set;

public final class ColorMath {
    private ColorMath() {
    }

    public static Set setOf(String[] elements) {
        return CollectionFactory.setOf(elements);
    }
}
