/*
 * Installs per-app runtime hooks through the hook framework in hookManager, driven by a Bundle of
 * settings keyed by option names and signature strings. applyFeatures looks up the running package
 * in KnownApps. When one of its options is on, it picks a branch by package name and builds hook
 * objects such as TargetHooker or ForegroundTracker, most of them given a ChangeListener that
 * calls back into changed(). The hook* helpers turn bundle strings into reflective Methods via
 * resolveMethod and collect each returned HookHandle in unhookHandles, which applyFeatures walks
 * to unhook everything if setup throws. acquireLock and releaseLock are static helpers acting on a
 * static MulticastLock field.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.luckypray.dexkit.wrap.DexField;
import org.luckypray.dexkit.wrap.DexMethod;

public final class FeatureHooker {

    /**
     * Receives the status strings this class reports through log: "active", "disabled" and
     * "unsupported".
     */
    public HookErrorHandler statusReporter;
    public Context context;
    /**
     * Counts calls to changed(); only the step from zero to one is reported, so later changes stay
     * silent.
     */
    public AtomicInteger activeCount;
    /**
     * Every HookHandle installed by the hook* helpers is appended here in install order;
     * applyFeatures walks this list to remove the hooks when setup throws.
     */
    public CopyOnWriteArrayList unhookHandles;
    public HookFramework hookManager;

    /**
     * Reads a static field (get with a null receiver) and acquires the MulticastLock found there
     * only when it is not already held, so a second call does not acquire it again; a null or
     * non-lock value is ignored.
     */
    public static final void acquireLock(Field field) throws IllegalAccessException {
        Object obj = field.get(null);
        WifiManager.MulticastLock lock = obj instanceof WifiManager.MulticastLock ? (WifiManager.MulticastLock) obj : null;
        if (lock != null && !lock.isHeld()) {
            lock.acquire();
        }
    }

    /**
     * Entry point. It resolves the running app and, if at least one of its options is on in
     * bundle, installs that app's hooks once and logs "active"; otherwise it logs "disabled". Any
     * throwable during setup triggers removal of the collected hooks and is then rethrown.
     */
    public final void applyFeatures(Bundle bundle) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        HookFramework framework;
        HookErrorHandler reporter;
        CopyOnWriteArrayList list;
        framework = hookManager;
        reporter = statusReporter;
        // A package missing from KnownApps is reported through Failures.illegalState, and no hooks
        // are installed.
        AppTarget target = KnownApps.findByPackage(context.getPackageName());
        Iterator iterator;
        String pkg;

        if (target == null) {
            Failures.illegalState("Required value was null.");
            return;
        }
        List options = target.options;
        // Only the first option whose key is true matters: every path inside returns, so the
        // per-app setup runs once however many options are enabled. Bundle.getBoolean gives false
        // for an absent key, so an option missing from the bundle counts as off.
        if (!options.isEmpty()) {
            iterator = options.iterator();
            while (iterator.hasNext()) {
                if (bundle.getBoolean(((OptionItem) iterator.next()).key)) {
                    try {
                        pkg = context.getPackageName();
                        ChangeListener cb;
                        ForegroundTracker tracker;
                        String tag;

                        if (pkg != null) {
                            // The byte given to each ChangeListener differs per branch, and every
                            // listener routes back to changed(). Branches that end in return skip
                            // the shared "active" log after the switch.
                            switch (pkg) {
                                case "com.example.android.input.simeji":
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 3);
                                    new TargetHooker(framework, context, reporter, cb, (byte) 0).runCleanup(bundle);
                                    break;

                                // Both packages share this path: AppHooker is installed before the
                                // ForegroundTracker starts.
                                case "com.govee.home":
                                case "co.candyhouse.sesame2":
                                    new AppHooker(framework, context, reporter).install();
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 6);
                                    tracker = new ForegroundTracker(framework, context, reporter, cb);
                                    tracker.start();
                                    return;

                                // Three packages share this path: a TargetHooker cleanup pass runs
                                // first, then a ForegroundTracker starts with its own listener.
                                case "com.tplink.iot":
                                case "wni.WeathernewsTouch.jp":
                                case "com.samsung.android.oneconnect":
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 1);
                                    new TargetHooker(framework, context, reporter, cb, (byte) 0).runCleanup(bundle);
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 2);
                                    tracker = new ForegroundTracker(framework, context, reporter, cb);
                                    tracker.start();
                                    break;

                                case "example.earpieceeq":
                                    hookComparators(bundle);
                                    break;

                                case "jp.example.android.multiple_picture_wallpaper_2":
                                    WallpaperHooks hooks = new WallpaperHooks(framework, reporter);
                                    hooks.hookEngineVisibility();
                                    reporter.log("active", null, null);
                                    return;

                                case "com.samsung.android.sead":
                                    // When the bundle's "contract" string matches the unavailable
                                    // marker, nothing is hooked and "unsupported" is logged
                                    // instead of "active".
                                    String contractVal = bundle.getString("contract");

                                    if (!AttrResolver.areEqual(contractVal, "sead-private-worker-unavailable")) {
                                        cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 0);
                                        new TargetHooker(framework, context, reporter, cb, (byte) 1).runCleanup(bundle);
                                    } else {
                                        reporter.log("unsupported", null, null);
                                        return;
                                    }
                                    break;

                                case "com.example.mtisland":
                                    // The three island_* flags are read independently, so any
                                    // combination of previews, image cache and GPU trim can be on,
                                    // and "active" is logged even when all three are off.
                                    if (bundle.getBoolean("island_previews")) {
                                        PreviewHooker ph = new PreviewHooker(framework, reporter);
                                        ph.start();
                                    }

                                    boolean imgCache = bundle.getBoolean("island_image_cache");
                                    if (imgCache) {
                                        cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 7);
                                        framework.getClass();
                                        reporter.getClass();
                                        ActionModeCallbackWrapper wrapper = new ActionModeCallbackWrapper(0);
                                        wrapper.callback = framework;
                                        wrapper.context = context;
                                        wrapper.menuMap = cb;
                                        wrapper.items = new ArrayList();
                                        // The fence orders the field writes above before
                                        // restoreState passes the wrapper on, so another thread
                                        // that receives it sees them set.
                                        VarHandle.storeStoreFence();
                                        wrapper.restoreState(bundle);
                                    }

                                    boolean gpuTrim = bundle.getBoolean("island_gpu_trim");
                                    if (gpuTrim) {
                                        cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 8);
                                        new GpuTrimHooker(framework, reporter, cb).start();
                                    }

                                    reporter.log("active", null, null);
                                    return;

                                case "com.eco.global.app":
                                    hookMatter(bundle);
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 9);
                                    tracker = new ForegroundTracker(framework, context, reporter, cb);
                                    tracker.start();
                                    break;

                                case "app.landrop.landrop_flutter":
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 10);
                                    new TargetHooker(framework, context, reporter, cb, (byte) 1).runCleanup(bundle);
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 11);
                                    new ForegroundTracker(framework, context, reporter, cb).start();
                                    break;

                                case "com.samsung.android.mcfds":
                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 12);
                                    new TargetHooker(framework, context, reporter, cb, (byte) 1).runCleanup(bundle);
                                    break;

                                case "com.microsoft.appmanager":
                                    boolean db = bundle.getBoolean("windows_database");
                                    if (db) hookDatabaseClose(bundle);

                                    db = bundle.getBoolean("windows_connections");
                                    if (db) hookConnections(bundle);

                                    cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 5);
                                    tracker = new ForegroundTracker(framework, context, reporter, cb);
                                    tracker.start();
                                    break;

                                default:
                                    // Packages outside the switch get a ForegroundTracker only
                                    // when their KnownApps tag is "android-bg-gpu-trim-v1";
                                    // otherwise they are only logged as active.
                                    tag = target.tag;
                                    if (tag.equals("android-bg-gpu-trim-v1")) {
                                        cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 4);
                                        tracker = new ForegroundTracker(framework, context, reporter, cb);
                                        tracker.start();
                                    }
                                    break;
                            }
                            reporter.log("active", null, null);
                            return;
                        }

                        // With a null package name the switch is skipped and only the tag rule
                        // applies.
                        tag = target.tag;
                        if (tag.equals("android-bg-gpu-trim-v1")) {
                            cb = new ChangeListener(this, FeatureHooker.class, "changed", "changed()V", (byte) 4);
                            tracker = new ForegroundTracker(framework, context, reporter, cb);
                            tracker.start();
                        }
                        reporter.log("active", null, null);
                        return;
                    } catch (Throwable failure) {
                        // Rollback: ListWrapper exposes the handle list through a
                        // ReversedListIterator, whose inner iterator is walked with hasPrevious
                        // and previous until it runs out.
                        list = unhookHandles;
                        list.getClass();
                        ListIterator iterator2 = new ListWrapper(list).listIterator(0);
                        while (true) {
                            ReversedListIterator reversed = (ReversedListIterator) iterator2;
                            if (reversed.iterator.hasPrevious()) {
                                XposedInterface.HookHandle handle = (XposedInterface.HookHandle) reversed.iterator.previous();
                                try {
                                    // A failing unhook is passed to CompatHelper.toFailure and the
                                    // loop moves on, so one bad handle does not stop the rest from
                                    // being removed; the original failure is thrown only once the
                                    // iterator is exhausted.
                                    handle.unhook();
                                } catch (Throwable ex) {
                                    CompatHelper.toFailure(ex);
                                }
                            } else {
                                throw failure;
                            }
                        }
                    }
                }
            }
        }
        // Reached when the app has no options or none of their keys is true.
        reporter.log("disabled", null, null);
    }

    /**
     * Called through the ChangeListeners and by releaseLock. incrementAndGet is atomic, so among
     * concurrent callers exactly one sees 1: calls that return 1, 2 and 3 log once, on the first.
     * The count is never decremented here.
     */
    public final void changed() {
        if (activeCount.incrementAndGet() == 1) {
            statusReporter.log("active", null, 1);
        }
    }

    /**
     * Installs three linked hooks. eq_identity gets a CacheInterceptor over a ResultCache built
     * with 32 and falling back to this instance. eq_select gets a RadioLockHooker holding a
     * ThreadLocal. Pattern.compile(String) gets a HookDispatcher holding the same ThreadLocal and
     * a ResultCache built with 2, so the last two hooks share per-thread state.
     */
    public final void hookComparators(Bundle bundle) throws NoSuchMethodException {
        Method eqIdentity = resolveMethod("eq_identity", bundle);
        Method eqSelect = resolveMethod("eq_select", bundle);
        CopyOnWriteArrayList list = unhookHandles;
        ResultCache cache = new ResultCache(32);
        ResultCache patternCache = new ResultCache(2);
        ThreadLocal local = new ThreadLocal();

        HookFramework framework = hookManager;
        EditTextHelper delegate = framework.prepare(eqIdentity);
        CacheInterceptor interceptor = new CacheInterceptor((byte) 0);
        interceptor.delegate = cache;
        interceptor.fallback = this;
        // The store-store fence makes the interceptor's fields visible before hook() publishes it
        // to other threads; the same step precedes each hook below.
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = delegate.hook(interceptor);
        list.add(handle);

        EditTextHelper helper = hookManager.prepare(eqSelect);
        RadioLockHooker hooker = new RadioLockHooker((byte) 1);
        hooker.state = local;
        VarHandle.storeStoreFence();
        handle = helper.hook(hooker);
        list.add(handle);

        // Pattern.compile is a platform method found by reflection rather than through the bundle;
        // a NoSuchMethodException here propagates into the rollback in applyFeatures.
        Method pattern = Pattern.class.getDeclaredMethod("compile", new Class[]{String.class});
        pattern.getClass();
        EditTextHelper helper2 = hookManager.prepare(pattern);
        HookDispatcher dispatcher = new HookDispatcher((byte) 3);
        dispatcher.target = local;
        dispatcher.payload = patternCache;
        VarHandle.storeStoreFence();
        handle = helper2.hook(dispatcher);
        list.add(handle);
    }

    /**
     * Resolves opened_future, result_data and client_close and stores them in an
     * ActionModeCallbackWrapper, together with an EditTextHelper holding a ReferenceQueue and a
     * HashSet. Only the method under "opened" is hooked, with a HookDispatcher that carries this
     * instance and that wrapper. Each of the four keys must be present in bundle.
     */
    public final void hookConnections(Bundle bundle) {
        Method openedFuture = resolveMethod("opened_future", bundle);
        Method resultData = resolveMethod("result_data", bundle);
        Method clientClose = resolveMethod("client_close", bundle);
        ActionModeCallbackWrapper wrapper = new ActionModeCallbackWrapper(0);
        wrapper.items = openedFuture;
        wrapper.callback = resultData;
        wrapper.context = clientClose;
        
        EditTextHelper helper = new EditTextHelper((byte) 12);
        helper.target = new ReferenceQueue();
        helper.delegate = new HashSet();
        // Two fences: the first orders helper's fields before helper is stored in the wrapper, the
        // second orders the wrapper's fields before the dispatcher carries it.
        VarHandle.storeStoreFence();
        wrapper.menuMap = helper;
        VarHandle.storeStoreFence();
        
        CopyOnWriteArrayList list = unhookHandles;
        EditTextHelper helper2 = hookManager.prepare(resolveMethod("opened", bundle));
        HookDispatcher dispatcher = new HookDispatcher((byte) 2);
        dispatcher.target = this;
        dispatcher.payload = wrapper;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = helper2.hook(dispatcher);
        list.add(handle);
    }

    /**
     * Shares one ResultCache built with 1 among three pieces: a Finisher added to framework.hooks,
     * a HookInterceptor on close() of the database method's return type, and a CacheInterceptor on
     * the database method itself. The close hook is installed before the database method is
     * hooked.
     */
    public final void hookDatabaseClose(Bundle bundle) {
        CopyOnWriteArrayList list = unhookHandles;
        Method database = resolveMethod("database", bundle);
        ResultCache cache = new ResultCache(1);
        HookFramework framework = hookManager;
        Finisher finisher = new Finisher((byte) 2);
        finisher.cache = cache;
        VarHandle.storeStoreFence();
        framework.getClass();
        framework.hooks.add(finisher);
        
        // getMethods lists public methods, including inherited ones. Exactly one must be named
        // close, take no parameters and return void. No match throws NoSuchElementException; a
        // second match goes to Failures.illegalArgument, and the method returns without hooking.
        Method[] methods = database.getReturnType().getMethods();
        methods.getClass();
        Method closeMethod = null;
        boolean found = false;
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            boolean nameMatch = AttrResolver.areEqual(name, "close");
            if (!nameMatch || m.getParameterCount() != 0 || !AttrResolver.areEqual(m.getReturnType(), Void.TYPE)) continue;
            if (found) {
                Failures.illegalArgument("Array contains more than one matching element.");
                return;
            }
            found = true;
            closeMethod = m;
        }
        if (!found) throw new NoSuchElementException("Array contains no element matching the predicate.");

        closeMethod.getClass();
        EditTextHelper helper = framework.prepare(closeMethod);
        HookInterceptor interceptor = new HookInterceptor((byte) 1);
        interceptor.state = cache;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = helper.hook(interceptor);
        list.add(handle);

        EditTextHelper helper2 = framework.prepare(database);
        CacheInterceptor interceptor2 = new CacheInterceptor((byte) 1);
        interceptor2.delegate = cache;
        interceptor2.fallback = this;
        VarHandle.storeStoreFence();
        handle = helper2.hook(interceptor2);
        list.add(handle);
    }

    /**
     * Turns the "matter_lock" and "matter_controller" signature strings into accessible Fields
     * using the app's class loader. It then installs four pieces around one SharedState: a
     * ControllerRegistration on framework.hooks, plus hooks on matter_initialize, matter_create
     * and matter_destroy. The two lifecycle hooks take the fields in opposite order: create gets
     * lock first and controller second, while destroy gets controller first and lock second.
     */
    public final void hookMatter(Bundle bundle) {
        CopyOnWriteArrayList list = unhookHandles;
        HookFramework framework = hookManager;
        Context ctx = context;
        ClassLoader loader = ctx.getClassLoader();
        String lockStr = bundle.getString("matter_lock");
        // A missing string is reported via Failures.illegalState. If only the controller string is
        // missing, the lock field has already been made accessible by then.
        if (lockStr == null) {
            Failures.illegalState("Required value was null.");
            return;
        }
        DexField dexField = new DexField(lockStr);
        loader.getClass();
        Field lockField = dexField.getFieldInstance(loader);
        lockField.setAccessible(true);
        String ctrlStr = bundle.getString("matter_controller");
        if (ctrlStr == null) {
            Failures.illegalState("Required value was null.");
            return;
        }
        DexField ctrlDex = new DexField(ctrlStr);
        Field ctrlField = ctrlDex.getFieldInstance(loader);
        ctrlField.setAccessible(true);
        SharedState pair = new SharedState();
        ControllerRegistration reg = new ControllerRegistration((byte) 0);
        reg.state = pair;
        reg.controller = ctrlField;
        VarHandle.storeStoreFence();
        framework.getClass();
        framework.hooks.add(reg);

        EditTextHelper editHelper = framework.prepare(resolveMethod("matter_initialize", bundle));
        MatterInitializeHook matterHook = new MatterInitializeHook((byte) 0);
        matterHook.owner = this;
        matterHook.state = pair;
        matterHook.lock = lockField;
        VarHandle.storeStoreFence();
        XposedInterface.HookHandle handle = editHelper.hook(matterHook);
        list.add(handle);

        EditTextHelper helper = framework.prepare(resolveMethod("matter_create", bundle));
        MatterLifecycleHook lifecycleHook = new MatterLifecycleHook((byte) 1);
        lifecycleHook.owner = this;
        lifecycleHook.state = pair;
        lifecycleHook.first = lockField;
        lifecycleHook.second = ctrlField;
        VarHandle.storeStoreFence();
        handle = helper.hook(lifecycleHook);
        list.add(handle);

        EditTextHelper helper2 = framework.prepare(resolveMethod("matter_destroy", bundle));
        MatterLifecycleHook destroyHook = new MatterLifecycleHook((byte) 0);
        destroyHook.owner = this;
        destroyHook.state = pair;
        destroyHook.first = ctrlField;
        destroyHook.second = lockField;
        VarHandle.storeStoreFence();
        handle = helper2.hook(destroyHook);
        list.add(handle);
    }

    /**
     * Reads a method signature string under key and wraps it in a DexMethod. It then obtains a
     * Method for it with the app's class loader and makes that Method accessible. A missing key is
     * reported via Failures.illegalState, and null is returned.
     */
    public final Method resolveMethod(String key, Bundle bundle) {
        String methodSig = bundle.getString(key);
        if (methodSig == null) {
            Failures.illegalState("Required value was null.");
            return null;
        }
        DexMethod dexMethod = new DexMethod(methodSig);
        ClassLoader loader = context.getClassLoader();
        loader.getClass();
        Method method = dexMethod.getMethodInstance(loader);
        method.setAccessible(true);
        return method;
    }

    /**
     * Releases the MulticastLock in the static field only when it is held and the static negLock
     * field is null, then calls changed() on hooker. Example: a held lock with negLock null is
     * released and reported; a lock that is not held, or a set negLock, changes nothing and
     * reports nothing.
     */
    public static final void releaseLock(Field field, Field negLock, FeatureHooker hooker) throws IllegalAccessException {
        Object obj = field.get(null);
        WifiManager.MulticastLock lock;
        lock = obj instanceof WifiManager.MulticastLock ? (WifiManager.MulticastLock) obj : null;
        if (lock == null) return;
        obj = negLock.get(null);
        if (obj != null) return;
        if (lock.isHeld()) {
            lock.release();
            hooker.changed();
        }
    }
}
