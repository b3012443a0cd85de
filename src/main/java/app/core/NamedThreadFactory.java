/*
 * Creates threads with a fixed name and daemon flag.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread gets the same name, so threads from one factory share it; the thread is
        // returned unstarted.
        Thread thread = new Thread(runnable, name);
        // The daemon flag is set before the caller can start the thread, which Thread requires.
        thread.setDaemon(daemon);
        return thread;
    }
}
