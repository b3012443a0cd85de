/*
 * Teardown producer whose mode chooses what to undo, using four untyped fields the caller must
 * fill with the matching types. Mode 0 unregisters an activity lifecycle tracker, unhooks the
 * stored hook and clears the tracked objects. Other modes remove a scheduled task from a handler
 * and unregister the HookEntry's preference listener. Both modes return Unit.INSTANCE.
 */
package app.core;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import io.github.libxposed.api.XposedInterface;

import kotlin.Unit;

import net.renvezo.appbatterytools.HookEntry;

public final class CleanupTask implements Producer {
    public Object handle;
    public final byte mode;
    public Object store;
    public Object target;
    public Object listener;

    public CleanupTask(byte b) {
        this.mode = b;
    }

    @Override // app.core.Producer
    public final Object produce() {
        switch (this.mode) {
            case 0:
                Application application = (Application) this.target;
                LifecycleTracker lifecycleTracker = (LifecycleTracker) this.listener;
                ValueHolder hookHolder = (ValueHolder) this.handle;
                ObjectTracker objectTracker = (ObjectTracker) this.store;
                // The hook handle is read from a ValueHolder, so it must have been stored there
                // before this runs.
                application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
                ((XposedInterface.HookHandle) hookHolder.value).unhook();
                objectTracker.trackedObjects.clear();
                return Unit.INSTANCE;
            default:
                Handler handler = (Handler) this.target;
                ScheduledTask scheduledTask = (ScheduledTask) this.listener;
                HookEntry hookEntry = (HookEntry) this.handle;
                SharedPreferences sharedPreferences = (SharedPreferences) this.store;
                // Reading the field makes sure HookEntry is initialized.
                int noFlags = HookEntry.NO_FLAGS;
                // Removes pending posts of this task; a run already in progress is not stopped.
                handler.removeCallbacks(scheduledTask);
                PrefsChangeListener prefsListener = hookEntry.prefsListener;
                // Unregisters only when a listener exists, then clears the field, so a repeat run
                // only removes callbacks.
                if (prefsListener != null) {
                    sharedPreferences.getClass();
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
                }
                hookEntry.prefsListener = null;
                return Unit.INSTANCE;
        }
    }
}
