/*
 * Wraps itself in a SessionCallback and queues it on the host EventBus's dispatcher, reporting any
 * failure to the bus instead of throwing.
 */
package app.core;

import java.lang.invoke.VarHandle;

public final class EventPoster {
    public volatile EventHandler handler;
    public volatile Scheduler scheduler;
    public EventBus host;

    public final void post() {
        EventBus eventBus = this.host;
        try {
            SessionCallback eventTask = new SessionCallback();
            eventTask.holder = this;
            // The fence orders the write to holder before the enqueue makes the task visible.
            VarHandle.storeStoreFence();
            eventBus.dispatcher.enqueue(eventTask);
        } catch (Throwable e) {
            eventBus.reportError(e);
        }
    }
}
