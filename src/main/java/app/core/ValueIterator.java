/*
 * Generates a chain of values: the first comes from the Finisher in source.source, each next one
 * is filter.matches applied to the previous, and the chain ends at the first null. For example,
 * seed s with s→t and t→null yields s, t.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ValueIterator implements Iterator, MappedMarker {
    // -2 = not started, -1 = unknown, 0 = exhausted, 1 = next element ready
    public int state;
    public Object current;
    public MultiIterable source;

    public final void fetchNext() {
        Object next;
        if (this.state == -2) {
            next = ((Finisher) this.source.source).finish();
        } else {
            SearchFilter filter = (SearchFilter) this.source.owner;
            Object current = this.current;
            current.getClass();
            next = filter.matches(current);
        }

        this.current = next;
        this.state = next == null ? 0 : 1;
    }

    @Override  // java.util.Iterator
    public final boolean hasNext() {
        if (this.state < 0) {
            this.fetchNext();
        }

        return this.state == 1;
    }

    @Override  // java.util.Iterator
    public final Object next() {
        if (this.state < 0) {
            this.fetchNext();
        }

        if (this.state == 0) {
            throw new NoSuchElementException();
        }

        Object current = this.current;
        current.getClass();
        // -1 defers computing the successor until hasNext or next is called again.
        this.state = -1;
        return current;
    }

    @Override  // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
