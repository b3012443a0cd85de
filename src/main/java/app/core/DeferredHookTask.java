/*
 * A Producer whose kind byte, fixed at construction, picks one of three deferred actions, with
 * first, second and third holding that action's inputs, cast to the types each branch expects.
 * Kind 0 tears down a ForegroundTracker, kind 1 marks a HookEntry's hooks installed and starts
 * hookWhenUnlocked, and any other kind builds contracts through ModuleProvider. (The hot-reload
 * state of another version, kind 2, is left out: nothing here creates it.)
 */
package app.core;

import android.app.Application;
import android.content.Context;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

import net.renvezo.appbatterytools.HookEntry;
import net.renvezo.appbatterytools.ModuleProvider;

public final class DeferredHookTask implements Producer {
    public final byte kind;
    /**
     * The slots are filled after construction; a slot holding the wrong type for this kind fails
     * with ClassCastException in produce.
     */
    public Object first;
    public Object second;
    public Object third;

    public DeferredHookTask(byte kind) {
        this.kind = kind;
    }

    public DeferredHookTask(byte kind, Object first, Object second, Object third) {
        this(kind);
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object produce() {
        Object result;
        switch (this.kind) {
            case 0:
                ForegroundTracker tracker = (ForegroundTracker) this.first;
                Application application = (Application) this.second;
                ActivityLifecycleObserver observer = (ActivityLifecycleObserver) this.third;
                // The tracker is marked stopped before anything is removed, then its scheduled
                // pendingCheck callback is cancelled.
                tracker.stopped = true;
                tracker.handler.removeCallbacks(tracker.pendingCheck);
                ArrayList hookHandles = tracker.hookHandles;
                Iterator it = hookHandles.iterator();
                while (it.hasNext()) {
                    // Each unhook failure is caught on its own, so one failing handle does not
                    // stop the rest from being unhooked.
                    try {
                        ((XposedInterface.HookHandle) it.next()).unhook();
                    } catch (Throwable th) {
                        CompatHelper.toFailure(th);
                    }
                }
                hookHandles.clear();
                try {
                    application.unregisterActivityLifecycleCallbacks(observer);
                } catch (Throwable th2) {
                    CompatHelper.toFailure(th2);
                }
                // Cleared last, after the hooks and the lifecycle callbacks are gone.
                tracker.activities.clear();
                result = Unit.INSTANCE;
                break;
            case 1:
                HookEntry hookEntry = (HookEntry) this.first;
                Context context = (Context) this.second;
                List list = (List) this.third;
                // The PendingTask carrying the list is stored as pendingUnlockAction before
                // hookWhenUnlocked is called, so it is already set when that call runs.
                hookEntry.hooksInstalled = true;
                PendingTask pendingTask = new PendingTask((byte) 3);
                pendingTask.owner = hookEntry;
                pendingTask.payload = list;
                VarHandle.storeStoreFence();
                hookEntry.pendingUnlockAction = pendingTask;
                hookEntry.hookWhenUnlocked(context);
                result = Boolean.TRUE;
                break;
            default:
                // Every kind other than 0 and 1 ends up here.
                result = ModuleProvider.runDiscovery((AppSlot) this.first, (AppTarget) this.second, (ContentIdentity) this.third);
                break;
        }
        return result;
    }
}
