/*
 * Runs each task by posting it to the stored Handler's thread. The handler must be set before
 * execute is called.
 */
package app.core;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    public Handler handler;

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        Handler handler = this.handler;
        // Rejects a null task with NullPointerException before posting.
        runnable.getClass();
        if (handler.post(runnable)) {
            return;
        }
        // post returns false while the handler's looper is quitting, and this is reported in the
        // way Executor expects.
        throw new RejectedExecutionException(handler + " is shutting down");
    }
}
