/*
 * A Producer whose kind byte, fixed at construction, picks one of four deferred actions, with
 * first, second and third holding that action's inputs, cast to the types each branch expects.
 * Kind 0 tears down a ForegroundTracker, kind 1 marks a HookEntry's hooks installed and starts
 * hookWhenUnlocked, kind 2 stores hook state into a hot-reload parameter, and any other kind
 * builds contracts through ModuleProvider.
 */
package app.core;

import android.app.Application;
import android.content.Context;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

    public DeferredHookTask(byte b) {
        this.kind = b;
    }

    @Override
    public final Object produce() {
        Object result;
        switch (this.kind) {
            case 0:
                ForegroundTracker tracker = (ForegroundTracker) this.first;
                Application application = (Application) this.second;
                ActivityLifecycleObserver observer = (ActivityLifecycleObserver) this.third;
                // The tracker is marked disposed before anything is removed, then its scheduled
                // pendingCheck callback is cancelled.
                tracker.disposed = true;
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
                tracker.tracked.clear();
                result = ViewFactory.TYPE_FIVE;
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
            case 2:
                HookEntry hookEntry2 = (HookEntry) this.first;
                XposedModuleInterface.HotReloadingParam savedStateParam = (XposedModuleInterface.HotReloadingParam) this.second;
                Object context2 = (Context) this.third;
                StoreSlotHook storeSlotHook = hookEntry2.activeHooks;
                // Tracked objects are kept only weakly across a hot reload
                Object[] savedState;
                if (storeSlotHook != null) {
                    Boolean preference = storeSlotHook.preference;
                    Iterable trackedObjects = storeSlotHook.trackedObjects;
                    ArrayList references = new ArrayList(CollectionUtils.collectionSizeOrDefault(trackedObjects));
                    for (Object tracked : trackedObjects) {
                        references.add(new WeakReference(tracked));
                    }
                    savedState = new Object[]{preference, references.toArray(new WeakReference[0])};
                } else {
                    savedState = null;
                }
                // With active hooks the saved state is {context, {preference, WeakReference[]}};
                // without them it is just the context object.
                savedStateParam.setSavedInstanceState(savedState != null ? new Object[]{context2, savedState} : context2);
                result = ViewFactory.TYPE_FIVE;
                break;
            default:
                // Every kind other than 0, 1 and 2 ends up here.
                result = ModuleProvider.buildContracts((AppSlot) this.first, (AppTarget) this.second, (ContentIdentity) this.third);
                break;
        }
        return result;
    }
}
