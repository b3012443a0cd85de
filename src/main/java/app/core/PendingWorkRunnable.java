/*
 * Runnable whose kind picks the work done on a shared ForegroundTracker. Kind 0 trims all memory
 * only when the tracker is not stopped, no activity is started and no windows are visible. It then
 * calls trimCallback and logs any exception or linkage error through the tracker's errorHandler.
 * Kind 1 calls update only under those same three conditions. Every other kind calls update with
 * no checks.
 */
package app.core;

public final class PendingWorkRunnable implements Runnable {
    /**
     * Must be assigned before run is called, because every path dereferences it.
     */
    public ForegroundTracker tracker;
    public final byte kind;

    public PendingWorkRunnable(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        HookErrorHandler errorHandler;
        boolean stopped;
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        tracker.update();
                    } else {
                        tracker.update();
                    }
                } else {
                    tracker.update();
                }
            } else if (!tracker.stopped && !MemoryTrimHelper.hasVisibleWindows() && tracker.activities.isEmpty()) {
                tracker.update();
            }
        } else {
            stopped = tracker.stopped;
            errorHandler = tracker.errorHandler;
            if (!stopped) {
                boolean hasStartedActivities = !tracker.activities.isEmpty();
                boolean hasVisibleWindows = MemoryTrimHelper.hasVisibleWindows();
                if (hasStartedActivities || hasVisibleWindows) {
                    // Nothing is trimmed while an activity is started or windows are visible
                } else {
                    // trimCallback runs only if trimAllMemory returned normally. A failure in
                    // either is logged with no extra data and is not rethrown, so run returns
                    // normally after these errors.
                    try {
                        MemoryTrimHelper.trimAllMemory();
                        tracker.trimCallback.invoke();
                    } catch (Exception e) {
                        errorHandler.log("error", e, null);
                    } catch (LinkageError e) {
                        errorHandler.log("error", e, null);
                    }
                }
            }
        }
    }
}
