/*
 * Lazy iterator that yields only the source elements the owner's predicate accepts, looking one
 * match ahead at a time.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator, MappedMarker {
    public Object next;
    public final MultiIterable owner;
    public final Iterator source;
    /**
     * -1 means not yet looked ahead, 1 means next holds a pending match, and 0 means the source is
     * exhausted.
     */
    public int state = -1;

    public FilteringIterator(MultiIterable multiIterable) {
        this.owner = multiIterable;
        this.source = ((IterableSource) multiIterable.source).iterator();
    }

    public final void advance() {
        while (true) {
            Iterator it = this.source;
            if (it.hasNext()) {
                Object next = it.next();
                // The predicate result is cast to Boolean, so the owner's matcher must return one.
                if (((Boolean) this.owner.owner.matches(next)).booleanValue()) {
                    this.next = next;
                    this.state = 1;
                    return;
                }
            } else {
                this.state = 0;
                return;
            }
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        if (this.state == -1) {
            advance();
        }
        return this.state == 1;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (this.state == -1) {
            advance();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object obj = this.next;
        // Clearing next and resetting to -1 makes the following call look ahead again, and drops
        // the reference to the returned element.
        this.next = null;
        this.state = -1;
        return obj;
    }

    @Override // java.util.Iterator
    public final void remove() {
        // Removal is refused: the iterator is read-only.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
