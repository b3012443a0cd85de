/*
 * Installs method hooks into one target app, picked by the context's package name, using fields
 * and methods located from descriptor strings carried in a Bundle. runCleanup is the entry point:
 * it picks a hook method from mode and package name. Each hook method resolves its members through
 * findField and findMethod, builds hooker objects wired to this instance, a shared ThreadLocal or
 * a registry, and appends the returned HookHandle to handles. If anything throws inside
 * runCleanup, every handle collected so far is unhooked and the error is rethrown.
 */
package app.core;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.ListIterator;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.luckypray.dexkit.wrap.DexField;
import org.luckypray.dexkit.wrap.DexMethod;

public final class TargetHooker {

    /**
     * Stored as given; runCleanup reads it to choose between the cleanup package set (0) and the
     * lifecycle package set (any other value), while the two branches of findField and findMethod
     * behave alike.
     */
    public final byte mode;
    public final HookErrorHandler errorHandler;
    public final Context context;
    public final HookFramework hooks;
    /**
     * HookHandle objects in install order, shared by every hook method; runCleanup walks it from
     * the end back to the start when installation fails.
     */
    public final ArrayList handles;
    public final Producer environment;

    public TargetHooker(HookFramework hooks, Context context, HookErrorHandler errorHandler, Producer environment, byte mode) {
        this.mode = mode;
        // The getClass calls act as null checks on hooks, context and errorHandler; environment is
        // not checked.
        hooks.getClass();
        context.getClass();
        errorHandler.getClass();
        // Both branches assign the same fields, so mode has no effect at construction.
        switch (mode) {
            case 1: {
                this.hooks = hooks;
                this.context = context;
                this.errorHandler = errorHandler;
                this.environment = environment;
                this.handles = new ArrayList<>();
                return;
            }
            default: {
                this.hooks = hooks;
                this.context = context;
                this.errorHandler = errorHandler;
                this.environment = environment;
                this.handles = new ArrayList<>();
                return;
            }
        }
    }

    public final void hookSeadClosed(Bundle bundle) throws IllegalAccessException {
        Field executorField = this.findField("sead_executor_field", bundle);
        Field factoryField = this.findField("sead_factory_field", bundle);
        ThreadFactory factory = null;
        // get(null) reads a static field; a null or non-ThreadFactory value leaves factory null,
        // so control reaches throwIllegalState below without installing a hook.
        Object factoryValue = factoryField.get(null);
        if (factoryValue instanceof ThreadFactory) {
            factory = (ThreadFactory) factoryValue;
        }

        if (factory != null) {
            // Probe the factory once to make sure the executor internals are reachable.
            ExecutorService probe = Executors.newSingleThreadExecutor(factory);
            try {
                if (ThemeColors.unwrapExecutor(probe) == null) {
                    throw new IllegalStateException("Camera executor access unavailable");
                }
            } finally {
                // shutdown sits in finally so the probe executor is released whether or not the
                // check throws.
                probe.shutdown();
            }

            Method closedMethod = this.findMethod("sead_closed", bundle);
            EditTextHelper closedHook = this.hooks.forMethod(closedMethod);
            SeadClosedHooker hooker = new SeadClosedHooker((byte) 1);
            hooker.owner = this;
            hooker.field = executorField;
            hooker.factory = factory;
            // The fence orders the writes to the hooker's fields before the hooker is handed to
            // the hook framework, whose callbacks may run on other threads; the later fences serve
            // the same purpose.
            VarHandle.storeStoreFence();
            XposedInterface.HookHandle handle = closedHook.hook2(hooker);
            this.handles.add(handle);
            return;
        }
        SearchFilter.throwIllegalState("Required value was null.");
    }

    public final void hookContinuityScanner(Bundle bundle) throws NoSuchMethodException {
        Field scannerField = this.findField("continuity_scanner_field", bundle);
        Field callbacksField = this.findField("continuity_callbacks_field", bundle);
        // One ThreadLocal is shared by the stopScan guard and the continuity_stop hooker, so the
        // two hooks can pass state within a single thread.
        ThreadLocal state = new ThreadLocal<>();
        Class[] parameterTypes = {ScanCallback.class};
        // getDeclaredMethod throws NoSuchMethodException if the platform class lacks
        // stopScan(ScanCallback); both bundle fields are resolved before this, so a missing key
        // fails before any hook exists.
        Method stopScan = BluetoothLeScanner.class.getDeclaredMethod("stopScan", parameterTypes);
        stopScan.getClass();
        HookFramework hooks = this.hooks;
        EditTextHelper stopScanHook = hooks.forMethod(stopScan);
        RadioLockHooker guard = new RadioLockHooker((byte) 2);
        guard.state = state;
        VarHandle.storeStoreFence();
        // The stopScan guard is recorded in handles before continuity_stop is resolved, so if that
        // lookup fails, runCleanup's rollback removes the guard.
        XposedInterface.HookHandle handle = stopScanHook.hook2(guard);
        ArrayList handles = this.handles;
        handles.add(handle);
        EditTextHelper stopHook = hooks.forMethod(this.findMethod("continuity_stop", bundle));
        // In mode 2, target receives this instance while hookMethod and originalMethod receive the
        // scanner and callbacks fields; hookTapoLock fills the same fields differently under mode
        // 1.
        ScanHooker hooker = new ScanHooker((byte) 2);
        hooker.target = this;
        hooker.receiverClass = state;
        hooker.hookMethod = scannerField;
        hooker.originalMethod = callbacksField;
        VarHandle.storeStoreFence();
        handles.add(stopHook.hook2(hooker));
    }

    // Bundle values are DexKit descriptors, resolved against the target app's class loader.
    public final Field findField(String key, Bundle bundle) {
        byte mode = this.mode;
        Field field = null;
        Context context = this.context;
        // Both branches are identical, so mode does not change how a field is found.
        switch (mode) {
            case 0: {
                String descriptor = bundle.getString(key);
                if (descriptor != null) {
                    DexField dexField = new DexField(descriptor);
                    ClassLoader classLoader = context.getClassLoader();
                    classLoader.getClass();
                    field = dexField.getFieldInstance(classLoader);
                    // setAccessible lets the hookers read and write non-public fields of the
                    // target app; a missing key instead reaches throwIllegalState.
                    field.setAccessible(true);
                } else {
                    SearchFilter.throwIllegalState("Required value was null.");
                }
                return field;
            }
            default: {
                String descriptor = bundle.getString(key);
                if (descriptor != null) {
                    DexField dexField = new DexField(descriptor);
                    ClassLoader classLoader = context.getClassLoader();
                    classLoader.getClass();
                    field = dexField.getFieldInstance(classLoader);
                    field.setAccessible(true);
                } else {
                    SearchFilter.throwIllegalState("Required value was null.");
                }
                return field;
            }
        }
    }

    /**
     * Installs the hooks for the current package; any throwable, including the one raised for a
     * null or unlisted package name, triggers rollback of handles before being rethrown.
     */
    public final void runCleanup(Bundle bundle) throws IllegalAccessException, NoSuchMethodException {
        byte mode = this.mode;
        ArrayList handles = this.handles;
        Context context = this.context;
        switch (mode) {
            case 0: {
                try {
                    String packageName = context.getPackageName();
                    if (packageName != null) {
                        switch (packageName) {
                            case "com.tplink.iot":
                                this.hookTapoLock(bundle);
                                return;
                            case "com.adamrocker.android.input.simeji": {
                                // The two Simeji flags are independent: either, both or neither
                                // may install hooks, and with neither set the method returns
                                // having installed nothing.
                                boolean anrFix = bundle.getBoolean("simeji_anr");
                                HookFramework hooks = this.hooks;
                                if (anrFix) {
                                    EditTextHelper scheduleHook = hooks.forMethod(this.findMethod("simeji_schedule", bundle));
                                    HookInterceptor interceptor = new HookInterceptor((byte) 0);
                                    interceptor.state = this;
                                    VarHandle.storeStoreFence();
                                    handles.add(scheduleHook.hook2(interceptor));
                                }

                                if (bundle.getBoolean("simeji_memory_trim")) {
                                    // Memory trimming is delegated to a separate HookInstaller
                                    // built from this instance's hooks, context, errorHandler and
                                    // environment.
                                    new HookInstaller(hooks, context, this.errorHandler, this.environment).installHooks(bundle);
                                }
                                return;
                            }
                            case "wni.WeathernewsTouch.jp":
                                this.hookWeatherTimer(bundle);
                                return;
                            case "com.samsung.android.oneconnect":
                                this.hookSmartLock(bundle);
                                return;
                            default:
                                break;
                        }
                    }

                    // Reached for a null or unlisted package name; the catch below rolls back and
                    // rethrows it.
                    throw new IllegalStateException("Unknown cleanup target");
                } catch (Throwable e) {
                    // Undo every hook installed so far, newest first, then rethrow.
                    ListIterator iterator = new ListWrapper(handles).listIterator(0);
                    while (true) {
                        // The wrapper's iterator is cast to reach its backing ListIterator, which
                        // is walked with hasPrevious and previous; the loop ends only by
                        // rethrowing e.
                        ListIterator reversed = ((ReversedListIterator) iterator).iterator;
                        if (!reversed.hasPrevious()) {
                            throw e;
                        }

                        XposedInterface.HookHandle handle = (XposedInterface.HookHandle) reversed.previous();
                        try {
                            handle.unhook();
                        } catch (Throwable unhookError) {
                            // An unhook failure is passed to CompatHelper.toFailure and dropped,
                            // so one failing handle does not stop the remaining ones from being
                            // removed.
                            CompatHelper.toFailure(unhookError);
                        }
                    }
                }
            }
            default: {
                try {
                    String packageName = context.getPackageName();
                    if (packageName != null) {
                        // The switch is on hashCode, but each case still checks equals, so a
                        // different name with a colliding hash falls through to the exception.
                        switch (packageName.hashCode()) {
                            case -460328910: {
                                if (!packageName.equals("app.landrop.landrop_flutter")) {
                                    break;
                                }

                                this.hookLandropLifecycle(bundle);
                                return;
                            }
                            case 1176597973: {
                                if (!packageName.equals("com.samsung.android.sead")) {
                                    break;
                                }

                                this.hookSeadClosed(bundle);
                                return;
                            }
                            case 2109203007: {
                                if (!packageName.equals("com.samsung.android.mcfds")) {
                                    break;
                                }

                                this.hookContinuityScanner(bundle);
                                return;
                            }
                        }
                    }

                    throw new IllegalStateException("Unknown lifecycle target");
                } catch (Throwable e) {
                    // Undo every hook installed so far, newest first, then rethrow.
                    ListIterator iterator = new ListWrapper(handles).listIterator(0);
                    while (true) {
                        ListIterator reversed = ((ReversedListIterator) iterator).iterator;
                        if (!reversed.hasPrevious()) {
                            throw e;
                        }

                        XposedInterface.HookHandle handle = (XposedInterface.HookHandle) reversed.previous();
                        try {
                            handle.unhook();
                        } catch (Throwable unhookError) {
                            CompatHelper.toFailure(unhookError);
                        }
                    }
                }
            }
        }
    }

    /**
     * All four fields and three methods are resolved before any hook, so a missing key installs
     * nothing; only landrop_destroy is hooked, and the other members go to a single
     * MulticastLockHooker.
     */
    public final void hookLandropLifecycle(Bundle bundle) {
        Field lockField = this.findField("landrop_lock_field", bundle);
        Field delegateField = this.findField("landrop_delegate_field", bundle);
        Field engineField = this.findField("landrop_engine_field", bundle);
        Field jniField = this.findField("landrop_jni_field", bundle);
        Method ownerPolicyMethod = this.findMethod("landrop_owner_policy", bundle);
        Method attachedMethod = this.findMethod("landrop_attached", bundle);
        Method destroyMethod = this.findMethod("landrop_destroy", bundle);
        EditTextHelper destroyHook = this.hooks.forMethod(destroyMethod);
        MulticastLockHooker hooker = new MulticastLockHooker();
        hooker.lockField = lockField;
        hooker.hookState = this;
        hooker.isAcquiredMethod = ownerPolicyMethod;
        hooker.holderField = delegateField;
        hooker.innerField = engineField;
        hooker.lockRefField = jniField;
        hooker.isHeldMethod = attachedMethod;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = destroyHook.hook2(hooker);
        this.handles.add(handle);
    }

    // Bundle values are DexKit descriptors, resolved against the target app's class loader.
    public final Method findMethod(String key, Bundle bundle) {
        byte mode = this.mode;
        Method method = null;
        Context context = this.context;
        switch (mode) {
            case 0: {
                // Same lookup as findField, but for methods; both mode branches are identical, and
                // the result is made accessible.
                String descriptor = bundle.getString(key);
                if (descriptor != null) {
                    DexMethod dexMethod = new DexMethod(descriptor);
                    ClassLoader classLoader = context.getClassLoader();
                    classLoader.getClass();
                    method = dexMethod.getMethodInstance(classLoader);
                    method.setAccessible(true);
                } else {
                    SearchFilter.throwIllegalState("Required value was null.");
                }
                return method;
            }
            default: {
                String descriptor = bundle.getString(key);
                if (descriptor != null) {
                    DexMethod dexMethod = new DexMethod(descriptor);
                    ClassLoader classLoader = context.getClassLoader();
                    classLoader.getClass();
                    method = dexMethod.getMethodInstance(classLoader);
                    method.setAccessible(true);
                } else {
                    SearchFilter.throwIllegalState("Required value was null.");
                }
                return method;
            }
        }
    }

    /**
     * Hooks WifiManager.createMulticastLock, smart_cancellable and smart_subscribe with three
     * hookers that share one ThreadLocal and one registry; smart_owner_fields supplies descriptors
     * for extra owner fields.
     */
    public final void hookSmartLock(Bundle bundle) throws NoSuchMethodException {
        Field lockField = this.findField("smart_lock", bundle);
        String ownerFields = bundle.getString("smart_owner_fields");
        if (ownerFields != null) {
            LineIterator lines = new LineIterator();
            lines.input = ownerFields;
            VarHandle.storeStoreFence();
            Iterable names;
            // Items produced from smart_owner_fields are gathered as follows: none gives
            // EmptyValues.INSTANCE, one gives a single-element list, and more are collected into
            // an ArrayList, so three items yield an ArrayList of three.
            if (!lines.hasNext()) {
                names = EmptyValues.INSTANCE;
            } else {
                Object first = lines.next();
                if (!lines.hasNext()) {
                    names = ThemeColors.listOf(first);
                } else {
                    ArrayList collected = new ArrayList<>();
                    collected.add(first);
                    while (lines.hasNext()) {
                        collected.add(lines.next());
                    }
                    names = collected;
                }
            }
            ArrayList ownerFieldList = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(names));
            // Each descriptor item is resolved against the target app's class loader, made
            // accessible and appended to ownerFieldList.
            for (String name : (Iterable<String>) names) {
                DexField dexField = new DexField(name);
                ClassLoader classLoader = this.context.getClassLoader();
                classLoader.getClass();
                AccessibleObject ownerField = dexField.getFieldInstance(classLoader);
                ownerField.setAccessible(true);
                ownerFieldList.add(ownerField);
            }

            ConfigEntry registry = new ConfigEntry();
            // IdentityHashMap compares keys by reference, so distinct objects that are equal()
            // still get separate entries.
            registry.value = new IdentityHashMap<>();
            VarHandle.storeStoreFence();
            // All three hookers read this ThreadLocal and the registry, so state stored by one
            // hook is visible to the others on the same thread.
            ThreadLocal state = new ThreadLocal<>();
            Class[] parameterTypes = {String.class};
            Method createMulticastLock = WifiManager.class.getDeclaredMethod("createMulticastLock", parameterTypes);
            createMulticastLock.getClass();
            HookFramework hooks = this.hooks;
            EditTextHelper createHook = hooks.forMethod(createMulticastLock);
            // Both MulticastLockHook instances receive the same three objects; only the byte mode
            // tells the two hooks apart.
            MulticastLockHook createHooker = new MulticastLockHook((byte) 0);
            createHooker.contextHolder = state;
            createHooker.targetField = lockField;
            createHooker.syncLock = registry;
            VarHandle.storeStoreFence();
            XposedInterface.HookHandle handle = createHook.hook2(createHooker);
            ArrayList handles = this.handles;
            handles.add(handle);
            EditTextHelper cancellableHook = hooks.forMethod(this.findMethod("smart_cancellable", bundle));
            MulticastLockHook cancellableHooker = new MulticastLockHook((byte) 1);
            cancellableHooker.contextHolder = state;
            cancellableHooker.syncLock = registry;
            cancellableHooker.targetField = lockField;
            VarHandle.storeStoreFence();
            handles.add(cancellableHook.hook2(cancellableHooker));
            EditTextHelper subscribeHook = hooks.forMethod(this.findMethod("smart_subscribe", bundle));
            MultiKindHooker subscribeHooker = new MultiKindHooker((byte) 0);
            subscribeHooker.values = ownerFieldList;
            subscribeHooker.state = state;
            subscribeHooker.registry = registry;
            subscribeHooker.owner = this;
            subscribeHooker.target = lockField;
            VarHandle.storeStoreFence();
            handles.add(subscribeHook.hook2(subscribeHooker));
            return;
        }
        // Reached when smart_owner_fields is absent; smart_lock has already been resolved, but no
        // hook is installed.
        SearchFilter.throwIllegalState("Required value was null.");
    }

    /**
     * Pairs a guard on WifiManager.MulticastLock.acquire() with a ScanHooker on tapo_start that
     * share one ThreadLocal, as hookContinuityScanner does for stopScan.
     */
    public final void hookTapoLock(Bundle bundle) throws NoSuchMethodException {
        Field lockField = this.findField("tapo_lock", bundle);
        Field callbacksField = this.findField("tapo_callbacks", bundle);
        ThreadLocal state = new ThreadLocal<>();
        Method acquire = WifiManager.MulticastLock.class.getDeclaredMethod("acquire", new Class[0]);
        acquire.getClass();
        HookFramework hooks = this.hooks;
        EditTextHelper acquireHook = hooks.forMethod(acquire);
        RadioLockHooker guard = new RadioLockHooker((byte) 0);
        guard.state = state;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = acquireHook.hook2(guard);
        ArrayList handles = this.handles;
        handles.add(handle);
        EditTextHelper startHook = hooks.forMethod(this.findMethod("tapo_start", bundle));
        // In mode 1, target receives the lock field and hookMethod receives this instance, the
        // reverse of the mode 2 layout.
        ScanHooker hooker = new ScanHooker((byte) 1);
        hooker.target = lockField;
        hooker.receiverClass = state;
        hooker.hookMethod = this;
        hooker.originalMethod = callbacksField;
        VarHandle.storeStoreFence();
        handles.add(startHook.hook2(hooker));
    }

    /**
     * Hooks weather_stop only when the type of weather_timer_field passes the Timer check;
     * otherwise throwIllegalArgument is reached with nothing installed.
     */
    public final void hookWeatherTimer(Bundle bundle) {
        Field timerField = this.findField("weather_timer_field", bundle);
        // The resolved field is wrapped in a ConfigEntry, and the hooker receives that entry
        // rather than the raw Field.
        ConfigEntry entry = new ConfigEntry();
        entry.value = timerField;
        if (AttrResolver.isAssignable(timerField.getType(), Timer.class)) {
            timerField.setAccessible(true);
            VarHandle.storeStoreFence();
            Method stopMethod = this.findMethod("weather_stop", bundle);
            EditTextHelper stopHook = this.hooks.forMethod(stopMethod);
            WeatherTimerHooker hooker = new WeatherTimerHooker((byte) 1);
            hooker.owner = this;
            hooker.entry = entry;
            VarHandle.storeStoreFence();
            XposedInterface.HookHandle handle = stopHook.hook2(hooker);
            this.handles.add(handle);
            return;
        }
        SearchFilter.throwIllegalArgument("Failed requirement.");
    }
}
