/*
 * The empty bindings map of a cache result that found nothing.
 */
package app.core;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class Placeholder extends AbstractMap {
    public static final Placeholder INSTANCE = new Placeholder();
    public static final Map EMPTY = INSTANCE;

    private Placeholder() {
    }

    @Override
    public Set entrySet() {
        return Collections.emptySet();
    }
}
