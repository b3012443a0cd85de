/*
 * Sets up the module's process. It registers activity lifecycle callbacks carrying an options
 * object, grants read access on ModuleProvider.URI to installed target apps, and connects the
 * Xposed service helper. The service listener is installed once per process, and services already
 * queued in XposedServiceHelper.pendingServices are then handed to it.
 */
package net.renvezo.appbatterytools;

import android.app.Activity;
import android.app.Application;
import android.os.IBinder;
import android.util.Log;

import io.github.libxposed.service.XposedServiceHelper;

import java.lang.invoke.VarHandle;
import java.util.HashSet;
import java.util.Iterator;

import app.core.ConfigEntry;
import app.core.ReceiverBinding;
import app.core.ServiceHolder;
import app.core.ServiceSetup;
import app.core.DeathHandler;
import app.core.ServiceListener;
import app.core.ActivityThemeCallbacks;

public final class ModuleApplication extends Application {

    /**
     * Reads the dynamic key of the app_ui preferences, defaulting to true when the key was never
     * written.
     */
    public static boolean isDynamicColorEnabled(ModuleApplication application, Activity activity, int theme) {
        return application.getSharedPreferences("app_ui", MODE_PRIVATE).getBoolean("dynamic", true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReceiverBinding precondition = new ReceiverBinding((byte) 3);
        precondition.payload = this;
        VarHandle.storeStoreFence();
        ConfigEntry options = new ConfigEntry();
        options.condition = precondition;
        VarHandle.storeStoreFence();
        ActivityThemeCallbacks callbacks = new ActivityThemeCallbacks();
        callbacks.options = options;
        VarHandle.storeStoreFence();
        registerActivityLifecycleCallbacks(callbacks);
        // Missing target packages are skipped, so only installed ones receive the read grant.
        ConfigurationAccess.INSTANCE.grant(this);
        // compareAndSet lets only the first onCreate in this process install the listener; later
        // calls skip the whole block.
        if (ServiceSetup.started.compareAndSet(false, true)) {
            String packageName = getPackageName();
            ServiceListener listener = new ServiceListener();
            listener.packageName = packageName;
            VarHandle.storeStoreFence();
            HashSet pending = XposedServiceHelper.pendingServices;
            // Setting the listener and draining the pending set happen inside one synchronized
            // block on that set.
            synchronized (pending) {
                XposedServiceHelper.serviceListener = listener;
                // Hand over services that connected before the listener was set
                if (!pending.isEmpty()) {
                    Iterator iterator = pending.iterator();
                    while (iterator.hasNext()) {
                        try {
                            ServiceHolder holder = (ServiceHolder) iterator.next();
                            IBinder binder = holder.service.asBinder();
                            DeathHandler deathHandler = new DeathHandler((byte) 1);
                            deathHandler.holder = holder;
                            VarHandle.storeStoreFence();
                            // Each binder gets a death handler before the listener is told about
                            // it. Any throw, such as one from linkToDeath, is logged and that
                            // holder is dropped from the set.
                            binder.linkToDeath(deathHandler, 0);
                            XposedServiceHelper.serviceListener.onServiceBind(holder);
                        } catch (Throwable e) {
                            Log.e("XposedServiceHelper", "registerListener", e);
                            iterator.remove();
                        }
                    }
                    // Leaves the pending set empty once every queued holder has been processed.
                    XposedServiceHelper.pendingServices.clear();
                }
            }
        }
    }
}
