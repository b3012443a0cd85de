/*
 * Builds one of four iterator kinds chosen by the kind byte fixed at construction, passing this
 * object and, for kind 1 and the fallback kind, an iterator over source. For kind 1, source must
 * be a MultiIterable. For the fallback kind, it must be an IterableSource. It must be set before
 * iterator() is called.
 */
package app.core;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

/**
 * Iterable whose iterator implementation is chosen by {@link #kind}.
 */
public final class MultiIterable implements IterableSource {

    // Selects the iterator strategy at construction time.
    public final byte kind;
    public MultiIterable(byte kind) { this.kind = kind; }

    public Object source;
    public Transformer owner;

    @Override
    public final Iterator iterator() {
        byte k = this.kind;
        if (k == 0) return new FilteringIterator(this);
        if (k == 1) {
            FlatteningIterator fl = new FlatteningIterator();
            fl.mapper = this;
            // The outer iterator is opened eagerly, so a wrongly typed source fails here with
            // ClassCastException rather than during iteration.
            fl.outer = ((MultiIterable) source).iterator();
            // publish the initialized fields before handing out the iterator
            VarHandle.storeStoreFence();
            return fl;
        }
        if (k == 2) {
            ValueIterator vi = new ValueIterator();
            vi.source = this;
            vi.state = -2;
            VarHandle.storeStoreFence();
            return vi;
        }
        ConcatIterator ci = new ConcatIterator();
        ci.owner = this;
        ci.source = ((IterableSource) source).iterator();
        // publish the initialized fields before handing out the iterator
        VarHandle.storeStoreFence();
        return ci;
    }
}
