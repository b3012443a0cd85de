/*
 * Lazily flattens a sequence: each outer element is passed to the SearchFilter in mapper.owner,
 * the result becomes an iterator, and that iterator's elements are yielded in order. For example,
 * outer [a, b] with a mapping to nothing and b to [x, y] yields x, y. state caches hasNext between
 * calls.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FlatteningIterator implements Iterator, MappedMarker {

    public Iterator outer;
    public MultiIterable mapper;
    public Iterator inner;
    // 0 = unknown, 1 = next element ready, 2 = exhausted
    public byte state;

    /**
     * Keeps the current inner iterator while it has elements; otherwise it pulls outer elements
     * until one maps to a non-empty iterator, skipping empty ones.
     */
    public final boolean advance() {
        Iterator outer = this.outer;
        Iterator inner = this.inner;
        if (inner != null && inner.hasNext()) {
            this.state = 1;
            return true;
        }

        while (outer.hasNext()) {
            Object element = outer.next();
            MultiIterable mapper = this.mapper;
            Iterator mapped = (Iterator) IteratorInvoker.ITERATOR_REF.apply(((SearchFilter) mapper.owner).matches(element));
            if (mapped.hasNext()) {
                this.inner = mapped;
                this.state = 1;
                return true;
            }
        }

        // Once outer is drained, the inner iterator is dropped and every later call returns false
        // without touching outer.
        this.state = 2;
        this.inner = null;
        return false;
    }

    @Override  // java.util.Iterator
    public final boolean hasNext() {
        byte state = this.state;
        if (state == 1) {
            return true;
        }

        if (state == 2) {
            return false;
        }

        return this.advance();
    }

    @Override  // java.util.Iterator
    public final Object next() {
        if (this.state == 2) {
            throw new NoSuchElementException();
        }

        if (this.state == 0) {
            if (!this.advance()) {
                throw new NoSuchElementException();
            }
        }

        // Resetting to 0 makes the next hasNext re-check inner, since this element may have been
        // its last.
        this.state = 0;
        Iterator inner = this.inner;
        inner.getClass();
        return inner.next();
    }

    @Override  // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
