/*
 * An Xposed hooker whose kind byte selects one of two interceptors that record multicast locks in
 * the current LockSession's registry. Both take the HookScope for the calling thread from
 * contextHolder and do nothing beyond the original call when it is null. Kind 0 runs after the
 * original call and registers a returned MulticastLock as false when the first argument equals
 * targetField's declaring class name. Other kinds read targetField from the scope's holder before
 * proceeding, then mark that lock true if it is already registered and the first argument is
 * non-null. Registry changes happen under syncLock and throw if the session is closed.
 */
package app.core;

import android.net.wifi.WifiManager;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;

public final class MulticastLockHook implements XposedInterface.Hooker {
    public final byte kind;
    public ThreadLocal contextHolder;
    public Field targetField;
    public ConfigEntry syncLock;

    public MulticastLockHook(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        try {
            switch (this.kind) {
                case 0:
                    // Registers multicast locks created for the tracked class as not yet acquired
                    ThreadLocal holder = this.contextHolder;
                    Field targetField = this.targetField;
                    ConfigEntry lock = this.syncLock;
                    // Proceeds first, because the lock to register is the call's return value.
                    Object result = chain.proceed();
                    HookScope context = (HookScope) holder.get();
                    if (context != null) {
                        Object arg = chain.getArgs().get(0);
                        // Matches only when the first argument equals the declaring class name of
                        // targetField as a String.
                        boolean equal = Equality.areEqual(arg, targetField.getDeclaringClass().getName());
                        if (equal && (result instanceof WifiManager.MulticastLock)) {
                            LockSession session = context.session;
                            synchronized (lock) {
                                if (session.closed) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                // putIfAbsent keeps an existing TRUE mark if the same lock object
                                // is returned again.
                                session.registry.locks.putIfAbsent(result, Boolean.FALSE);
                            }
                        }
                    }
                    return result;

                default:
                    // Marks a registered multicast lock as used when the tracked owner is called with a non-null argument
                    ThreadLocal holder2 = this.contextHolder;
                    ConfigEntry lock2 = this.syncLock;
                    Field targetField2 = this.targetField;
                    HookScope context2 = (HookScope) holder2.get();
                    WifiManager.MulticastLock existingLock = null;
                    if (context2 != null) {
                        Object thisObj = chain.getThisObject();
                        // Calls on any object other than the scope's target, compared by identity,
                        // are treated as outside the scope.
                        if (context2.target != thisObj) {
                            context2 = null;
                        }
                    }
                    if (context2 != null) {
                        // The field is read before proceeding, so the lock seen is the one held
                        // before the call can replace it.
                        Object fieldVal = targetField2.get(context2.holder);
                        if (fieldVal instanceof WifiManager.MulticastLock) {
                            existingLock = (WifiManager.MulticastLock) fieldVal;
                        }
                    }
                    Object result2 = chain.proceed();
                    if (context2 != null) {
                        Object arg0 = chain.getArgs().get(0);
                        // A null first argument leaves the registry unchanged.
                        if (arg0 != null) {
                            LockSession session2 = context2.session;
                            synchronized (lock2) {
                                if (session2.closed) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                if (existingLock != null) {
                                    // Only locks registered by kind 0 are marked; a lock unknown
                                    // to the registry is never added here.
                                    if (session2.registry.locks.containsKey(existingLock)) {
                                        session2.registry.locks.put(existingLock, Boolean.TRUE);
                                    }
                                }
                            }
                        }
                    }
                    return result2;
            }
        } catch (Throwable th) {
            // IllegalAccessException from the field read and any exception from the chain escape
            // unwrapped.
            throw sneakyThrow(th);
        }
    }

    /**
     * T is inferred as RuntimeException, so any Throwable can be thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
