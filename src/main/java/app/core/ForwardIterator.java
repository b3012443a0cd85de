/*
 * Walks a linked chain of Descriptor nodes forward through next links and stays usable while nodes
 * are removed. current holds the node last returned. pendingNext means the next step should begin
 * again from the list head, not from current. The removal callback moves current back to a node
 * that still exists, so hasNext and next never follow a detached node.
 */
package app.core;

import java.util.Iterator;

public final class ForwardIterator extends RemovalObserver implements Iterator {
    public Descriptor current;
    public boolean pendingNext;
    public BaseMap list;

    @Override // java.util.Iterator
    public final boolean hasNext() {
        // While a restart is pending, an element remains only if the list still has a head.
        if (this.pendingNext) {
            if (this.list.head != null) {
                return true;
            }
        } else {
            Descriptor descriptor = this.current;
            if (descriptor != null && descriptor.next != null) {
                return true;
            }
        }
        return false;
    }

    @Override // java.util.Iterator
    public final Object next() {
        Descriptor descriptor;
        if (this.pendingNext) {
            this.pendingNext = false;
            descriptor = this.list.head;
        } else {
            Descriptor currentNode = this.current;
            // With no current node, next returns null and does not throw.
            descriptor = currentNode != null ? currentNode.next : null;
        }
        this.current = descriptor;
        return descriptor;
    }

    // If the current node is removed, step back to its predecessor; with none left,
    // the next call starts again from the head.
    @Override // app.core.RemovalObserver
    public final void onNodeRemoved(Descriptor descriptor) {
        // Removing B from A-B-C while B is current moves current to A, so next returns C. Removing
        // A while A is current leaves no predecessor, so the next call starts from the new head B.
        if (descriptor == this.current) {
            Descriptor previous = descriptor.previous;
            this.current = previous;
            this.pendingNext = previous == null;
        }
    }
}
