/*
 * Thread factory whose threads are each named "DexKit-Reaper" and marked as daemons, so they do
 * not keep the JVM from exiting.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "DexKit-Reaper");
        // Daemon status must be set before the thread starts, because Thread.setDaemon throws on a
        // thread that has already started.
        thread.setDaemon(true);
        return thread;
    }
}
