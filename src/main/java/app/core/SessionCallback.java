/*
 * Completion callback. On success it stores the delivered wrapper on the holder, builds an
 * EventHandler from the host bus's factory and index plus that wrapper, and feeds it each
 * code-point group from the consistency set. It then switches the bus to state 1, drains its
 * pending items under the write lock, and posts them as one EventBatch. On failure it forwards the
 * error to the host's reportError.
 */
package app.core;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

public final class SessionCallback extends Equality {
    public EventPoster holder;

    @Override
    public final void onFailure(Throwable error) {
        this.holder.host.reportError(error);
    }

    @Override
    public final void onSuccess(ActionModeCallbackWrapper value) {
        this.holder.scheduler = value;
        ActionModeCallbackWrapper wrapper = this.holder.scheduler;
        EventBus bus = this.holder.host;
        ViewFactory viewFactory = bus.factory;
        MatchIndex matchIndex = bus.index;

        Set set = EmojiConsistencyLoader.getConsistencySet();
        EventHandler handler = new EventHandler();
        handler.factory = viewFactory;
        handler.wrapper = wrapper;
        handler.index = matchIndex;
        if (!set.isEmpty()) {
            // Each element is an int array of code points turned into a String, so a group of two
            // supplementary code points becomes a four-char string; the whole string is fed
            // together with a segment carrying the same text.
            for (int[] group : (Set<int[]>) set) {
                String codePoint = new String(group, 0, group.length);
                Segment segment = new Segment();
                segment.text = codePoint;
                VarHandle.storeStoreFence();
                handler.feed(codePoint, 0, codePoint.length(), 1, true, segment);
            }
        }
        // The handler is fully built before it is published on the holder.
        VarHandle.storeStoreFence();
        this.holder.handler = handler;
        EventBus bus2 = this.holder.host;

        // The switch to state 1 and the copy-and-clear of pending happen under a single write-lock
        // hold, and the batch is posted only after the lock is released.
        ArrayList pending = new ArrayList<>();
        ((ReadWriteLock) bus2.lock).writeLock().lock();
        try {
            bus2.state = 1;
            pending.addAll(bus2.pending);
            bus2.pending.clear();
        } finally {
            ((ReadWriteLock) bus2.lock).writeLock().unlock();
        }
        bus2.handler.post(new EventBatch(pending, bus2.state, null));
    }

    public SessionCallback() {
        super(0);
    }
}
