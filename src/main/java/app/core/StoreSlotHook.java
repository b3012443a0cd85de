/*
 * Installs a playback hook inside one specific store app's process. The constructor restores a
 * preference flag and a weak set of tracked objects from an optional saved-state array. start
 * checks the process name, a contract string and the main activity class, then resolves a static
 * field and five methods from DexKit descriptors in the bundle. It then installs a kind-1
 * MultiKindHooker on the play method, registers activity lifecycle callbacks and adds a cleanup
 * task to the host. If installation fails midway, the callbacks are unregistered and the hook is
 * removed before the error is rethrown.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.luckypray.dexkit.wrap.DexField;
import org.luckypray.dexkit.wrap.DexMethod;

public final class StoreSlotHook {

    public final HookFramework host;
    public final Context context;
    public final boolean enabled;
    public final HookErrorHandler logger;
    /**
     * The set is backed by a WeakHashMap, so entries vanish once their objects are garbage
     * collected; the kind-1 dispatcher removes an entry after acting on it.
     */
    public final Set trackedObjects;

    /**
     * The dispatcher's map scan runs only when this is exactly FALSE; it is null when no Boolean
     * was saved.
     */
    public Boolean preference;

    /**
     * The dispatcher sets this on its first error; after that it stops logging and skips the map
     * scan.
     */
    public boolean failed;
    public boolean initialized;

    public StoreSlotHook(HookFramework host, Context context, boolean enabled, Object[] state, HookErrorHandler logger) {
        this.host = host;
        this.context = context;
        this.enabled = enabled;
        this.logger = logger;
        this.trackedObjects = Collections.newSetFromMap(new WeakHashMap<>());

        // state[0] is read as the preference and state[1] as an array of weak references; a
        // non-Boolean first slot leaves the preference null, and a non-array second slot leaves
        // the set empty.
        Object savedPreference = state == null ? null : ArrayUtils.getOrNull(state, 0);
        this.preference = savedPreference instanceof Boolean ? (Boolean) savedPreference : null;
        Object savedObjects = state == null ? null : ArrayUtils.getOrNull(state, 1);
        Object[] store = savedObjects instanceof Object[] ? (Object[]) savedObjects : null;

        if (store != null) {
            for (Object ref : store) {
                // Entries that are not WeakReferences, and references already cleared, are
                // skipped.
                Reference<?> wrapper = ref instanceof WeakReference ? (WeakReference<?>) ref : null;
                if (wrapper != null) {
                    Object trackedComponent = wrapper.get();
                    if (trackedComponent != null) {
                        this.trackedObjects.add(trackedComponent);
                    }
                }
            }
        }
    }

    /**
     * Loads a DexKit method descriptor stored under the key through the given class loader and
     * makes it accessible; a missing key goes to Checks.fail, and the method returns null if that
     * call returns.
     */
    public static final Method resolveMethod(Bundle bundle, ClassLoader loader, String key) {
        String descriptor = bundle.getString(key);

        if (descriptor == null) {
            Checks.fail("Required value was null.");
            return null;
        }

        DexMethod dexMethod = new DexMethod(descriptor);
        Method method = dexMethod.getMethodInstance(loader);
        method.setAccessible(true);
        return method;
    }

    public final void start(Bundle bundle) {
        try {
            HookFramework host = this.host;
            // Each failed precondition goes through Checks.fail and returns, so nothing is hooked
            // outside the expected process, contract or activity type.
            if (!Equality.isEqual(Application.getProcessName(), "com.sec.android.app.samsungapps")) {
                Checks.fail("Check failed.");
                return;
            }

            if (!Equality.isEqual(bundle.getString("contract"), "galaxy-store-slot-playback")) {
                Checks.fail("Check failed.");
                return;
            }

            Context context = this.context;
            Application application = (Application) context.getApplicationContext();
            ClassLoader loader = context.getClassLoader();
            // The class is loaded without being initialized, only to confirm it is an Activity
            // subclass and to tell the lifecycle callbacks which activity to act on.
            Class mainClass = Class.forName("com.sec.android.app.samsungapps.slotpage.GalaxyAppsMainActivity", false, loader);

            if (!Activity.class.isAssignableFrom(mainClass)) {
                Checks.fail("Check failed.");
                return;
            }

            String registryName = bundle.getString("store_registry");
            if (registryName == null) {
                Checks.fail("Required value was null.");
                return;
            }

            // The store_registry descriptor names the static map that the dispatcher reads on each
            // call.
            DexField templateField = new DexField(registryName);
            Field registry = templateField.getFieldInstance(loader);
            registry.setAccessible(true);

            // All five methods are resolved before the try, so a missing key fails before any hook
            // or callback is installed.
            Method decoderGetter = resolveMethod(bundle, loader, "store_player");

            Method flagSetter = resolveMethod(bundle, loader, "store_play");

            Method stateGetter = resolveMethod(bundle, loader, "store_state");

            Method stopMethod = resolveMethod(bundle, loader, "store_stop");

            Method startMethod = resolveMethod(bundle, loader, "store_prepare");

            // The lifecycle callbacks receive the getters, the stop method and the map field; the
            // fence orders these writes before registration.
            BannerDecoderStopper lifecycleCallbacks = new BannerDecoderStopper();
            lifecycleCallbacks.targetClass = mainClass;
            lifecycleCallbacks.state = this;
            lifecycleCallbacks.decoderGetter = decoderGetter;
            lifecycleCallbacks.stateGetter = stateGetter;
            lifecycleCallbacks.flagSetter = flagSetter;
            lifecycleCallbacks.stopMethod = stopMethod;
            lifecycleCallbacks.decoderMapField = registry;
            VarHandle.storeStoreFence();
            // The box holds the hook handle so the catch below can unhook a hook that was
            // installed before a later step threw.
            PatternHolder hookBox = new PatternHolder();
            try {
                // The play method is hooked, and the dispatcher gets the prepare method as its
                // registry; the stop method goes only to the lifecycle callbacks.
                EditTextHelper handle = host.hookMethod(flagSetter);
                MultiKindHooker dispatcher = new MultiKindHooker((byte) 1);
                dispatcher.values = this;
                dispatcher.state = stateGetter;
                dispatcher.registry = startMethod;
                dispatcher.target = registry;
                dispatcher.owner = decoderGetter;
                VarHandle.storeStoreFence();
                hookBox.value = handle.hook2(dispatcher);
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                CleanupTask task = new CleanupTask((byte) 0);
                task.target = application;
                task.listener = lifecycleCallbacks;
                task.handle = hookBox;
                task.store = this;
                VarHandle.storeStoreFence();
                // The cleanup task holds the application, the callbacks, the hook box and this
                // store.
                host.cleanups.add(task);
                this.logger.log(this.enabled ? "active" : "disabled", null, null);
            } catch (Throwable th) {
                // Undoes the registration and any installed hook, then rethrows the original
                // throwable.
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                XposedInterface.HookHandle hookHandle = (XposedInterface.HookHandle) hookBox.value;
                if (hookHandle != null) {
                    hookHandle.unhook();
                }
                throw th;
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
