/*
 * One Xposed hooker whose behaviour is fixed at construction by the kind byte, while the five
 * untyped fields are filled by the creator before installation and cast differently by each
 * branch. Kind 0 wraps a call on an object: it collects the non-null values of a list of fields,
 * and when they all resolve to one instance of the target field's declaring class, it counts a
 * reference in a registry, exposes a CallContext on a thread-local for the length of the original
 * call, and releases the reference afterwards. Kind 1 may suppress a call made with true on the
 * main thread. Kind 2 forwards to an event handler after the call, and the default kind clears a
 * cache and reports removals once the call ends. Checked throwables escape through sneakyThrow.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.renvezo.appbatterytools.HookEntry;

public final class MultiKindHooker implements XposedInterface.Hooker {
    /**
     * Selects the branch in intercept: 0, 1 and 2 have their own branches, and any other value
     * takes the default branch.
     */
    public final byte kind;

    /**
     * Each branch casts these fields to different types, so a hooker must be filled to match the
     * kind it was built with before it is installed.
     */
    public Object values;
    public Object state;
    public Object registry;
    public Object owner;

    public Object target;

    public MultiKindHooker(byte kind) {
        this.kind = kind;
    }

    /**
     * The whole switch sits inside one try, so checked exceptions from reflection or chain.proceed
     * leave through sneakyThrow without being declared.
     */
    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        try {
            switch (this.kind) {
                case 0: {
                    Field field = (Field) this.target;
                    ListenerHook listenerHook = (ListenerHook) this.owner;
                    ReferenceRegistry referenceRegistry = (ReferenceRegistry) this.registry;
                    ThreadLocal<CallContext> threadLocal = (ThreadLocal<CallContext>) this.state;
                    ArrayList fields = (ArrayList) this.values;

                    Object view = chain.getThisObject();

                    // Calls without a receiver pass through untouched.
                    if (view == null) return chain.proceed();
                    ArrayList fieldValues = new ArrayList();
                    // Each listed field is read reflectively from the receiver and null values are
                    // dropped, so a receiver whose fields are all empty yields no candidates.
                    Iterator it = fields.iterator();
                    while (it.hasNext()) {
                        Object value = ((Field) it.next()).get(view);
                        if (value != null) {
                            fieldValues.add(value);
                        }
                    }
                    // Only values assignable to the target field's declaring class are kept; for
                    // example, two fields holding the same such object plus one unrelated value
                    // leave two entries.
                    ArrayList candidates = new ArrayList();
                    Iterator valueIterator = fieldValues.iterator();
                    while (valueIterator.hasNext()) {
                        Object value = valueIterator.next();
                        Class<?> declaringClass = field.getDeclaringClass();
                        if (declaringClass.isInstance(value)) {
                            candidates.add(value);
                        }
                    }
                    Object target;
                    if (candidates.isEmpty()) {
                        target = null;
                    } else {
                        target = candidates.get(0);
                    }

                    if (target != null) {
                        // Only a single distinct instance across all fields is accepted.
                        boolean sameInstance = true;
                        // Comparison is by identity, so two equal but distinct objects make the
                        // call proceed without a context.
                        for (Object candidate : candidates) {
                            if (candidate != target) {
                                sameInstance = false;
                                break;
                            }
                        }
                        if (sameInstance) {
                            // A null first argument means nothing is wrapped and the original call
                            // runs plainly.
                            Object arg = chain.getArgs().get(0);
                            if (arg == null) {
                                return chain.proceed();
                            }
                            // The outer context is saved so a nested intercepted call on the same
                            // thread restores it afterwards instead of clearing it.
                            CallContext previous = threadLocal.get();
                            CallToken callToken;
                            // The registry itself is the lock for its identity map; an entry is
                            // created on first use and its count goes up once per active call, so
                            // two overlapping calls on one target leave a count of 2 until both
                            // release.
                            synchronized (referenceRegistry) {
                                IdentityHashMap<Object, CountEntry> references = (IdentityHashMap<Object, CountEntry>) referenceRegistry.map;
                                CountEntry entry = references.get(target);
                                if (entry == null) {
                                    entry = new CountEntry();
                                    entry.tokens = new IdentityHashMap<>();
                                    // The fence orders the write of the entry's token map before
                                    // the entry is stored in the shared map.
                                    VarHandle.storeStoreFence();
                                    references.put(target, entry);
                                }
                                entry.count++;
                                callToken = new CallToken();
                                callToken.target = target;
                                callToken.entry = entry;
                                // The token's fields are written before the token leaves the lock.
                                VarHandle.storeStoreFence();
                            }
                            CallContext context = new CallContext();
                            context.target = target;
                            context.arg = arg;
                            context.token = callToken;
                            // All context fields are written before the context is set on the
                            // thread-local.
                            VarHandle.storeStoreFence();
                            threadLocal.set(context);
                            Object result;
                            // The original method runs with the context installed, so code it
                            // reaches can read the target and argument from the thread-local.
                            try {
                                result = chain.proceed();
                            } catch (Throwable th) {
                                // On failure the previous context is restored first and the
                                // reference is then released; errors from the release are only
                                // logged, so the original throwable is what gets rethrown.
                                threadLocal.set(previous);
                                try {
                                    // The release task carries the hook, the field and the target,
                                    // and release returns a list of exceptions to log.
                                    CacheLockTask releaseTask = new CacheLockTask((byte) 0);
                                    releaseTask.owner = listenerHook;
                                    releaseTask.reflectField = field;
                                    releaseTask.target = target;
                                    VarHandle.storeStoreFence();
                                    List<Exception> errors = (List<Exception>) referenceRegistry.release(context.token, releaseTask);
                                    for (Exception exception : errors) {
                                        listenerHook.logger.log("error", exception, null);
                                    }
                                } catch (Exception exception) {
                                    listenerHook.logger.log("error", exception, null);
                                } catch (LinkageError linkageError) {
                                    listenerHook.logger.log("error", linkageError, null);
                                }
                                throw th;
                            }
                            // The success path follows the same order: restore, release, log, then
                            // return the original result.
                            threadLocal.set(previous);
                            try {
                                CacheLockTask releaseTask = new CacheLockTask((byte) 0);
                                releaseTask.owner = listenerHook;
                                releaseTask.reflectField = field;
                                releaseTask.target = target;
                                VarHandle.storeStoreFence();
                                List<Exception> errors = (List<Exception>) referenceRegistry.release(callToken, releaseTask);
                                for (Exception exception : errors) {
                                    listenerHook.logger.log("error", exception, null);
                                }
                            } catch (Exception exception) {
                                listenerHook.logger.log("error", exception, null);
                            } catch (LinkageError linkageError) {
                                listenerHook.logger.log("error", linkageError, null);
                            }
                            return result;
                        }
                    }
                    // Reached when no candidate matched, when the candidates differed, or when the
                    // receiver is null.
                    return chain.proceed();
                }

                case 1: {
                    // StoreSlotHook.start builds this kind with the static map field as target, a
                    // getter applied to each map value as owner, the hook as values, a getter
                    // whose result is compared with 1 as state, and a method invoked on that
                    // result as registry.
                    Field decoderMapField = (Field) this.target;
                    Method decoderGetter = (Method) this.owner;
                    StoreSlotHook hook = (StoreSlotHook) this.values;
                    Method stateGetter = (Method) this.state;
                    Method startMethod = (Method) this.registry;

                    Object thiz = chain.getThisObject();

                    // Only calls with Boolean.TRUE as first argument and a receiver, made on the
                    // main looper, are examined; all others proceed unchanged.
                    if (Equality.isEqual(chain.getArgs().get(0), Boolean.TRUE) && thiz != null
                            && Equality.isEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        boolean handled = false;
                        try {
                            boolean localEnabled = hook.enabled;
                            Set<Object> trackedSet = hook.trackedObjects;
                            // The map scan runs only when the hook is enabled, has not failed, and
                            // its preference is exactly FALSE; a null preference skips it.
                            if (localEnabled && !hook.failed && Equality.isEqual(hook.preference, Boolean.FALSE)) {
                                // The static map is read with a null receiver, and a value of the
                                // getter's declaring class whose getter returns this receiver
                                // marks the call handled, which makes it return null instead of
                                // running the original.
                                Collection decoders = ((Map) decoderMapField.get(null)).values();
                                if (decoders == null || !decoders.isEmpty()) {
                                    Iterator decoderIterator = decoders.iterator();
                                    while (decoderIterator.hasNext()) {
                                        Object decoder = decoderIterator.next();
                                        Class<?> declaringClass = decoderGetter.getDeclaringClass();
                                        if (declaringClass.isInstance(decoder) && decoderGetter.invoke(decoder) == thiz) {
                                            handled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // An unhandled call on a tracked receiver invokes the registry method
                            // only when the state getter returns 1, then removes the receiver from
                            // the set, so this step runs once for each time the receiver was
                            // added.
                            if (!handled && trackedSet.contains(thiz)) {
                                if (Equality.isEqual(stateGetter.invoke(thiz), 1)) {
                                    startMethod.invoke(thiz);
                                }
                                trackedSet.remove(thiz);
                            }
                        } catch (Exception exception) {
                            // Only the first failure is logged; failed then stays true, which
                            // disables the map scan on later calls while the tracked-set step
                            // still runs.
                            if (!hook.failed) {
                                hook.logger.log("error", exception, null);
                            }
                            hook.failed = true;
                        } catch (LinkageError linkageError) {
                            if (!hook.failed) {
                                hook.logger.log("error", linkageError, null);
                            }
                            hook.failed = true;
                        }
                        // After an exception, handled can still be false, in which case the
                        // original call proceeds.
                        if (!handled) {
                            return chain.proceed();
                        }
                        return null;
                    }
                    return chain.proceed();
                }

                case 2: {
                    // The thread-local is read before the original call and the handler runs only
                    // after it returns, so a null value or a disabled flag turns this kind into a
                    // plain pass-through.
                    ThreadLocal threadLocal = (ThreadLocal) this.state;
                    FeatureFlag featureFlag = (FeatureFlag) this.values;
                    EventHandler eventHandler = (EventHandler) this.registry;
                    HookEntry hookEntry = (HookEntry) this.owner;
                    Context context = (Context) this.target;

                    Object current = threadLocal.get();
                    Object result = chain.proceed();
                    if (current != null && featureFlag.enabled) {
                        try {
                            Object thiz = chain.getThisObject();
                            // A missing receiver or second argument is thrown into the catch
                            // below; like any handler exception, it disables the flag so later
                            // calls skip handling, and the failure is reported through
                            // HookEntry.report.
                            if (thiz == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            Object value = chain.getArgs().get(1);
                            if (value == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            eventHandler.handle(current, thiz, value);
                        } catch (Exception exception) {
                            featureFlag.enabled = false;
                            HookEntry.report(hookEntry, context, "error", exception, null, 8);
                        }
                    }
                    return result;
                }

                default: {
                    // The work runs in finally, so it happens whether the original call returns or
                    // throws.
                    Class<?> tabClass = (Class<?>) this.values;
                    Map<Object, Object> cache = (IdentityHashMap<Object, Object>) this.state;
                    EventHandler handler = (EventHandler) this.registry;
                    HookEntry hookEntry = (HookEntry) this.owner;
                    Context context = (Context) this.target;

                    try {
                        return chain.proceed();
                    } finally {
                        // Only receivers of the tab class are handled, and the receiver leaves the
                        // identity cache before its removal info is looked up.
                        if (tabClass.isInstance(chain.getThisObject())) {
                            Object tab = chain.getThisObject();
                            cache.remove(tab);
                            Object tab2 = chain.getThisObject();
                            if (tab2 == null) {
                                Checks.fail("Required value was null.");
                                return null;
                            }
                            RemovalInfo removalInfo = handler.lookupRemoval(tab2);
                            int requested = removalInfo.requested;
                            // A report is made only when at least one removal was requested and
                            // none failed: requested 3 with failed 0 reports 3, while failed 1
                            // reports nothing.
                            if (requested > 0 && removalInfo.failed == 0) {
                                HookEntry.report(hookEntry, context, "removal_requested", null, requested, 4);
                            }
                        }
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
