/*
 * Iterable over its items list, which must be assigned before iteration starts.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;

public final class ItemList implements Iterable {
    public ArrayList items;
    public DelegateHolder observer;

    @Override
    public final Iterator iterator() {
        return items.iterator();
    }
}
