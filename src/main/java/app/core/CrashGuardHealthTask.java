/*
 * A Runnable that clears the entry's reset task and, unless the entry is shut down, marks
 * CrashGuard healthy for the token through a store transaction.
 */
package app.core;

import android.util.Log;

import java.lang.invoke.VarHandle;

import net.renvezo.appbatterytools.HookEntry;

public final class CrashGuardHealthTask implements Runnable {

    public HookEntry entry;

    public ModuleStateStore store;

    public int token;

    @Override
    public final void run() {
        HookEntry hookEntry = this.entry;
        ModuleStateStore store = this.store;
        int token = this.token;
        hookEntry.resetTask = null;
        if (hookEntry.shutdown) {
            return;
        }
        Object result;
        try {
            store.getClass();
            StoreOperation operation = new StoreOperation((byte) 1);
            operation.store = store;
            operation.value = token;
            VarHandle.storeStoreFence();
            result = (Boolean) store.runLocked(operation);
            // The null check makes a missing result count as a failure as well.
            result.getClass();
        } catch (Throwable e) {
            // Any Throwable is turned into a failure value rather than propagated, so this task
            // only logs.
            result = CompatHelper.failure(e);
        }
        Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            // Only the exception's simple class name is logged.
            Log.w("AppBatteryTools", "Failed to mark CrashGuard healthy: ".concat(error.getClass().getSimpleName()));
        }
    }
}
