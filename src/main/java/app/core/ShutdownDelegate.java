/*
 * Wraps another AttrResolver so that after the delegate handles either callback, error or value,
 * the executor is shut down. Both fields must be set before the first callback, since each method
 * reads them with no null check.
 */
package app.core;

import java.util.concurrent.ThreadPoolExecutor;

// Forwards each result to the delegate, then shuts the executor down.
public final class ShutdownDelegate extends AttrResolver {
    public AttrResolver delegate;
    public ThreadPoolExecutor executor;

    @Override
    public final void onError(Throwable error) {
        ThreadPoolExecutor executor = this.executor;
        try {
            this.delegate.onError(error);
        } finally {
            // The shutdown sits in finally, so it still runs when the delegate throws.
            executor.shutdown();
        }
    }

    @Override
    public final void onValue(ActionModeCallbackWrapper value) {
        ThreadPoolExecutor executor = this.executor;
        try {
            this.delegate.onValue(value);
        } finally {
            executor.shutdown();
        }
    }

    public ShutdownDelegate() {
        super(0);
    }
}
