/*
 * A shared stateless IterableSource whose iterator is always the single EmptyIterator instance.
 */
package app.core;

import java.util.Iterator;

public final class EmptyIterable implements IterableSource {

    public static final EmptyIterable EMPTY = new EmptyIterable();

    @Override
    public final Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
