/*
 * Xposed hooker whose kind byte, fixed at construction, decides whether a HeapPurgeTask is posted
 * to the owner's main Handler before or after the hooked call runs. Kinds 0 and 2 post a task of
 * kind 3 and then proceed. Kinds 1, 3 and any other value proceed first, then post a task of kind
 * 2 and return the original result. The owner field must be set before intercept runs, because
 * every branch reads its mainHandler.
 */
package app.core;

import android.os.Handler;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.util.Objects;

public final class HookDispatcher implements XposedInterface.Hooker {
    /**
     * Assigned after construction, not in the constructor; intercept dereferences it on every
     * call, so a null owner throws.
     */
    public HookInstaller owner;
    public final byte kind;

    public HookDispatcher(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        HookInstaller owner = this.owner;
        switch (this.kind) {
            case 0: {
                Objects.requireNonNull(chain);
                Handler handler = owner.mainHandler;
                HeapPurgeTask task = new HeapPurgeTask((byte) 3);
                task.installer = owner;
                // The fence makes the task.installer assignment visible before the task is handed
                // to the Handler, so the main thread sees the owner.
                VarHandle.storeStoreFence();
                handler.post(task);
                return chain.proceed();
            }
            case 1: {
                Objects.requireNonNull(chain);
                // Proceeding first means the task is queued only after the hooked method returns;
                // its return value is passed through unchanged.
                Object result = chain.proceed();
                Handler handler = owner.mainHandler;
                HeapPurgeTask task = new HeapPurgeTask((byte) 2);
                task.installer = owner;
                VarHandle.storeStoreFence();
                handler.post(task);
                return result;
            }
            case 2: {
                Objects.requireNonNull(chain);
                Handler handler = owner.mainHandler;
                HeapPurgeTask task = new HeapPurgeTask((byte) 3);
                task.installer = owner;
                VarHandle.storeStoreFence();
                handler.post(task);
                // Posting happens before proceed, so the task is already queued while the hooked
                // method runs; whether it runs before or after depends on which thread calls this.
                return chain.proceed();
            }
            case 3: {
                Objects.requireNonNull(chain);
                Object result = chain.proceed();
                Handler handler = owner.mainHandler;
                HeapPurgeTask task = new HeapPurgeTask((byte) 2);
                task.installer = owner;
                VarHandle.storeStoreFence();
                handler.post(task);
                return result;
            }
            default: {
                Objects.requireNonNull(chain);
                Object result = chain.proceed();
                Handler handler = owner.mainHandler;
                HeapPurgeTask task = new HeapPurgeTask((byte) 2);
                task.installer = owner;
                VarHandle.storeStoreFence();
                handler.post(task);
                return result;
            }
        }
    }
}
