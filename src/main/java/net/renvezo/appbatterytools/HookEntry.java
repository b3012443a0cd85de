/*
 * The module's entry class, created by the hook framework in each app process it loads the
 * module into. For a known target package it waits for the application to be created and the
 * user to be unlocked, reads the package's settings and discovery bindings from ModuleProvider,
 * installs the package's hooks, reports its state back through the provider, follows settings
 * changes and retires its hooks on shutdown. Any other package is left alone.
 */
package net.renvezo.appbatterytools;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import app.core.CrashGuardHealthTask;
import app.core.Decision;
import app.core.DeferredHookTask;
import app.core.KnownApps;
import app.core.ModuleSnapshot;
import app.core.ModuleStateStore;
import app.core.PendingTask;
import app.core.StoreOperation;
import app.core.PrefsChangeListener;

import net.renvezo.appbatterytools.startup.UnlockStartup;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedInterfaceWrapper;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class HookEntry extends XposedInterfaceWrapper implements XposedModuleInterface {
    public static final int NO_FLAGS = 0;
    static final String TAG = "AppBatteryTools";

    public PrefsChangeListener prefsListener;
    public Runnable resetTask;
    public volatile boolean shutdown;
    public boolean hooksInstalled;
    public PendingTask pendingUnlockAction;

    final Handler main = new Handler(Looper.getMainLooper());
    String packageName;
    Context context;
    /** The session whose hooks are live; null while none are installed. */
    BatteryHookSession session;
    GalaxyStoreHooks storeHooks;
    /** The state handed over by the instance this one replaced on a hot reload. */
    Object[] previous;
    ContentObserver settingsObserver;

    public HookEntry(XposedInterface base, ModuleLoadedParam param) {
        super(base);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        if (!param.isFirstPackage() || KnownApps.findByPackage(param.getPackageName()) == null) {
            return;
        }
        packageName = param.getPackageName();
        // The application does not exist yet when the package loads: start once it is created.
        try {
            List<XposedInterface.HookHandle> startup = new ArrayList<>();
            startup.add(hook(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class)).intercept(chain -> {
                Object result = chain.proceed();
                Application application = (Application) chain.getArgs().get(0);
                if (!hooksInstalled && packageName.equals(application.getPackageName())) {
                    for (XposedInterface.HookHandle handle : startup) handle.unhook();
                    start(application, new ArrayList());
                }
                return result;
            }));
        } catch (NoSuchMethodException e) {
            log(Log.ERROR, TAG, "No application start to hook", e);
        }
    }

    /**
     * Shuts this instance down for the one that replaces it: stops following settings, retires the
     * hooks on the main thread and saves {context, {visible, stopped decoders}} or just the context.
     */
    @Override
    public void onHotReloading(HotReloadingParam param) {
        shutdown = true;
        main.removeCallbacks(resetTask);
        if (settingsObserver != null) context.getContentResolver().unregisterContentObserver(settingsObserver);
        MainThreadReload.INSTANCE.run(main, this::retire);
        param.setSavedInstanceState(previous != null ? new Object[]{context, previous} : context);
    }

    /** Marks the hooks installed, keeps the install step as the unlock action and waits for it. */
    final void start(Context context, List cleanups) {
        this.context = context;
        new DeferredHookTask((byte) 1, this, context, cleanups).produce();
    }

    /** Runs the pending unlock action now if the user is unlocked, otherwise on ACTION_USER_UNLOCKED. */
    public final void hookWhenUnlocked(Context context) {
        new UnlockStartup(() -> {
            UserManager userManager = context.getSystemService(UserManager.class);
            return userManager != null && userManager.isUserUnlocked();
        }, check -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context received, Intent intent) {
                    check.invoke();
                }
            };
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED), Context.RECEIVER_EXPORTED);
            return () -> {
                context.unregisterReceiver(receiver);
                return Unit.INSTANCE;
            };
        }).run(() -> {
            PendingTask action = pendingUnlockAction;
            pendingUnlockAction = null;
            if (action != null && !shutdown) action.produce();
            return Unit.INSTANCE;
        });
    }

    /** Reads the settings, installs the hooks they ask for and follows later changes on the main thread. */
    public final void installHooks(List cleanups) {
        if (settingsObserver == null) {
            settingsObserver = new ContentObserver(main) {
                @Override
                public void onChange(boolean selfChange) {
                    if (!shutdown) apply();
                }
            };
            context.getContentResolver().registerContentObserver(ModuleProvider.URI, false, settingsObserver);
            cleanups.add((Runnable) () -> context.getContentResolver().unregisterContentObserver(settingsObserver));
        }
        apply();
    }

    /** Settings as last applied: a change of any of them retires the hooks and installs them anew. */
    Map<String, Object> applied;

    final synchronized void apply() {
        Bundle settings;
        try {
            settings = context.getContentResolver().call(ModuleProvider.URI, "settings", packageName, null);
        } catch (RuntimeException e) {
            log(Log.ERROR, TAG, "Settings unavailable for " + packageName, e);
            return;
        }
        if (settings == null) return;
        Map<String, Object> values = new HashMap<>();
        for (String key : settings.keySet()) {
            if (!key.equals("searches")) values.put(key, settings.get(key));
        }
        // While the live hooks cannot retire yet, the change stays unapplied for the next notice.
        if (values.equals(applied) || !retire()) return;
        applied = values;
        if (!settings.getBoolean("enabled", true)) {
            report(this, context, "disabled", null, null, 12);
            return;
        }
        if (DiscoveryReadiness.INSTANCE.pending(settings.getString("discovery"))) {
            // The provider tells observers when discovery ends; the hooks are installed then.
            report(this, context, "not_ready", null, null, 12);
            return;
        }
        Map<String, String> bindings = new HashMap<>();
        for (String key : settings.keySet()) {
            if (!key.equals("discovery") && settings.get(key) instanceof String) bindings.put(key, settings.getString(key));
        }
        BatteryHookSession hooks = new BatteryHookSession(this);
        try {
            DiscoveryBindings.INSTANCE.checked(bindings, Targets.INSTANCE.getOptionKeys());
            if (!guardAllows(settings.getLong("reset_epoch"))) return;
            session = hooks;
            if (packageName.equals(Targets.GALAXY_STORE)) {
                storeHooks = new GalaxyStoreHooks(hooks, context, settings.getBoolean(Targets.STORE_BANNER), previous, this::report);
                storeHooks.install(settings);
            } else {
                new ExtraHooks(hooks, context, this::report).install(settings);
            }
        } catch (Throwable e) {
            // Whatever was installed before the failure is retired with the session.
            log(Log.ERROR, TAG, "Hooks failed for " + packageName, e);
            retire();
            report(this, context, "error", e, null, 8);
        }
    }

    /** A run that has not crashed the app this long after its hooks were installed is healthy. */
    static final long HEALTHY_AFTER_MS = 30_000L;

    /**
     * Starts a CrashGuard run in this app's record: false, with guard_blocked reported, once runs
     * crashed the app three times; else the run is marked healthy after HEALTHY_AFTER_MS.
     */
    final boolean guardAllows(long resetEpoch) throws IOException {
        long hostVersion = -1L;
        try {
            hostVersion = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown version is recorded as the record's default, -1.
        }
        StoreOperation begin = new StoreOperation((byte) 0);
        begin.store = new ModuleStateStore();
        begin.store.stateDir = new File(context.getNoBackupFilesDir(), "crash_guard");
        begin.store.stateFile = new File(begin.store.stateDir, "state.properties");
        begin.store.lockFile = new File(begin.store.stateDir, "state.lock");
        begin.run = new ModuleSnapshot(BuildConfig.VERSION_CODE, hostVersion, Build.FINGERPRINT, resetEpoch, true, System.currentTimeMillis(), 0, 0L, false, Process.myPid());
        if (!((Decision) begin.store.runLocked(begin)).allowed) {
            report(this, context, "guard_blocked", null, null, 12);
            return false;
        }
        CrashGuardHealthTask health = new CrashGuardHealthTask();
        health.entry = this;
        health.store = begin.store;
        health.token = Process.myPid();
        main.removeCallbacks(resetTask);
        resetTask = health;
        main.postDelayed(health, HEALTHY_AFTER_MS);
        return true;
    }

    /** Retires the live session; false while one of its hooks is not ready to let go. */
    final boolean retire() {
        BatteryHookSession live = session;
        if (live == null) return true;
        if (!live.tryRetire(() -> {
            if (storeHooks != null) previous = storeHooks.handoff();
            return Unit.INSTANCE;
        })) {
            return false;
        }
        session = null;
        storeHooks = null;
        return true;
    }

    private Unit report(String state, Throwable error, Integer released) {
        report(this, context, state, error, released, 0);
        return Unit.INSTANCE;
    }

    /**
     * Sends a state to the provider for this entry's package, unless the entry is shut down. Bit 4
     * of mask leaves error out and bit 8 leaves released out.
     */
    public static void report(HookEntry entry, Context context, String state, Throwable error, Integer released, int mask) {
        if (entry.shutdown) return;
        writeLog(context, state, (mask & 4) != 0 ? null : error, (mask & 8) != 0 ? null : released);
    }

    /** Logs an error and reports state, error text and released count through the provider. */
    public static void writeLog(Context context, String state, Throwable error, Integer released) {
        if (error != null) Log.e(TAG, state + " in " + context.getPackageName(), error);
        Bundle extras = new Bundle();
        extras.putString("state", state);
        if (error != null) extras.putString("error", error.getClass().getSimpleName() + ": " + error.getMessage());
        if (released != null) extras.putInt("released", released);
        try {
            context.getContentResolver().call(ModuleProvider.URI, "report", context.getPackageName(), extras);
        } catch (RuntimeException e) {
            Log.w(TAG, "Report failed: " + e.getClass().getSimpleName());
        }
    }
}
