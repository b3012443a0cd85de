/*
 * A Producer whose kind byte, fixed at construction, picks one of two deferred actions, with
 * first, second and third holding that action's inputs, cast to the types each branch expects.
 * Kind 1 marks a HookEntry's hooks installed and starts hookWhenUnlocked, and any other kind
 * builds contracts through ModuleProvider. (The ForegroundTracker teardown and hot-reload state
 * of another version, kinds 0 and 2, are left out: nothing here creates them.)
 */
package app.core;

import android.content.Context;

import java.lang.invoke.VarHandle;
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

    public DeferredHookTask(byte b, Object first, Object second, Object third) {
        this(b);
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object produce() {
        Object result;
        switch (this.kind) {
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
                // Every kind other than 1 ends up here.
                result = ModuleProvider.runDiscovery((AppSlot) this.first, (AppTarget) this.second, (ContentIdentity) this.third);
                break;
        }
        return result;
    }
}
