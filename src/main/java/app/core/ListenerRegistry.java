/*
 * Abstract base holding a producer, a copy-on-write listener list and an active flag for dispatch.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerRegistry {
    public Producer listener;
    public final CopyOnWriteArrayList mListeners = new CopyOnWriteArrayList();
    public boolean mActive = false;

    public abstract void dispatch();
}
