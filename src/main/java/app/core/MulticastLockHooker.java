/*
 * Wraps a hooked method on instances of lockField's declaring class and may release a
 * WifiManager.MulticastLock the object holds once the call returns. Before proceeding, it
 * snapshots the acquired flag, the lock, and an object reached through holderField, innerField and
 * lockRefField. Afterwards it invokes isHeldMethod on the snapshot's holder and re-reads the lock
 * field. Reflection failures are logged through the TargetHooker's errorHandler and never stop the
 * hooked call itself.
 */
package app.core;

import android.net.wifi.WifiManager;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MulticastLockHooker implements XposedInterface.Hooker {

    public Field lockField;
    public TargetHooker hookState;
    public Method isAcquiredMethod;
    public Field holderField;
    public Field innerField;
    public Field lockRefField;
    public Method isHeldMethod;

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        LockSnapshot snapshot;
        Field lockField = this.lockField;
        TargetHooker hookState = this.hookState;
        HookErrorHandler errorHandler = hookState.errorHandler;
        Method isAcquiredMethod = this.isAcquiredMethod;
        Field holderField = this.holderField;
        Field innerField = this.innerField;
        Field lockRefField = this.lockRefField;
        Method isHeldMethod = this.isHeldMethod;
        Object thisObject = chain.getThisObject();
        // Receivers of any other class pass straight through with no reflection.
        if (!lockField.getDeclaringClass().isInstance(thisObject)) {
            return chain.proceed();
        }
        // Capture the lock state before the call so it can be compared afterwards.
        try {
            Object acquiredValue = isAcquiredMethod.invoke(thisObject, new Object[0]);
            Boolean acquired = acquiredValue instanceof Boolean ? (Boolean) acquiredValue : null;
            Object lockValue = lockField.get(thisObject);
            WifiManager.MulticastLock lock = lockValue instanceof WifiManager.MulticastLock ? (WifiManager.MulticastLock) lockValue : null;
            // A snapshot is taken only when the acquired method returns TRUE and the field holds a
            // MulticastLock; otherwise nothing is done after the call.
            if (HookResolver.areEqual(acquired, Boolean.TRUE) && lock != null) {
                Object holder = holderField.get(thisObject);
                Object inner;
                Object lockRef;
                // A null at either step of the chain leaves the reference null, which in turn
                // leaves held null after the call.
                if (holder != null && (inner = innerField.get(holder)) != null) {
                    lockRef = lockRefField.get(inner);
                } else {
                    lockRef = null;
                }
                snapshot = new LockSnapshot(acquired, lock, lockRef);
            } else {
                snapshot = null;
            }
        } catch (Exception e) {
            errorHandler.log("error", e, null);
            snapshot = null;
        } catch (LinkageError e) {
            errorHandler.log("error", e, null);
            snapshot = null;
        }
        Object proceed = chain.proceed();
        if (snapshot != null) {
            try {
                Boolean acquired = (Boolean) snapshot.acquired;
                WifiManager.MulticastLock lock = (WifiManager.MulticastLock) snapshot.lock;
                Object holder = snapshot.holder;
                Object heldValue;
                Boolean held;
                if (holder != null && (heldValue = isHeldMethod.invoke(holder, new Object[0])) instanceof Boolean) {
                    held = (Boolean) heldValue;
                } else {
                    held = null;
                }
                // The lock is released only while the field still points at the same lock, so a
                // lock swapped in by the call is left alone.
                boolean sameLock = lockField.get(thisObject) == lock;
                if (acquired.booleanValue() && HookResolver.areEqual(held, Boolean.FALSE) && sameLock) {
                    // Checking isHeld first avoids calling release on a lock that is no longer
                    // held, which MulticastLock rejects with an exception.
                    if (lock.isHeld()) {
                        lock.release();
                        hookState.environment.onLockReleased();
                    }
                    // The field is re-read because releasing may change it, and it is nulled only
                    // if it still refers to the released lock.
                    if (lockField.get(thisObject) == lock) {
                        lockField.set(thisObject, null);
                    }
                }
            } catch (Exception e) {
                errorHandler.log("error", e, null);
            } catch (LinkageError e) {
                errorHandler.log("error", e, null);
            }
        }
        return proceed;
    }
}
