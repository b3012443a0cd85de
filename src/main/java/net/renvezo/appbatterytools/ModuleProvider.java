/*
 * Exposes a call()-only content interface through which settings are stored, status reports from
 * target apps are recorded, and each known target app's discovered bindings are returned. For
 * every known package it derives an identity from the signing certificate and the installed files.
 * It then computes bindings by scanning the APK with DexKit or by assigning a fixed contract
 * string. Results are cached in an AppSlot in memory and on disk per identity generation. Heavy
 * work runs on one background worker, while call() only reads the slot or queues work. Every
 * change is announced with notifyChange on URI.
 */
package net.renvezo.appbatterytools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.core.AppSlot;
import app.core.AppTarget;
import app.core.CacheResult;
import app.core.Checks;
import app.core.CollectionFactory;
import app.core.CollectionUtils;
import app.core.CompatHelper;
import app.core.ContentIdentity;
import app.core.DeferredHookTask;
import app.core.DiskCache;
import app.core.EmptyList;
import app.core.Equality;
import app.core.InitTask;
import app.core.KnownApps;
import app.core.LibAppVerifier;
import app.core.ListUtils;
import app.core.MapUtils;
import app.core.MethodFilter;
import app.core.NamedThreadFactory;
import app.core.OptionItem;
import app.core.ProbeTask;
import app.core.ProviderCompanion;
import app.core.SearchFilter;
import app.core.ServiceStates;
import app.core.StringUtils;
import app.core.TaskRunner;
import app.core.FixedSizeLists;
import app.core.ValuePair;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;

public final class ModuleProvider extends ContentProvider {

    /**
     * Settings key holding a counter that reset raises on every call; it is returned by reset and
     * by the settings and status bundles.
     */
    public static final String KEY_RESET_EPOCH = "reset_epoch";
    /**
     * Key used for the single-entry contracts of targets that need no DexKit scan.
     */
    private static final String KEY_CONTRACT = "contract";
    public static final ProviderCompanion Companion = new ProviderCompanion();
    /**
     * Used only for change notifications after settings, status or discovery updates.
     */
    @SuppressWarnings("all") static final Uri URI = Uri.parse("content://net.renvezo.appbatterytools.module");
    /**
     * One slot per known package, created in the constructor and never added to later; it holds
     * the cached (generation, result) pair, the preparing flag and the search counter that call()
     * threads and the worker both read and write.
     */
    @NonNull private final Map<String, AppSlot> slots;

    // Discovery is heavyweight and runs serialized on a single background thread.
    @NonNull private final ThreadPoolExecutor worker;

    public ModuleProvider() {
        List apps = KnownApps.apps;
        int capacity = MapUtils.capacityFor(CollectionUtils.collectionSizeOrDefault(apps));
        // LinkedHashMap keeps the slots in KnownApps.apps order, with a floor of 16 buckets.
        Map<String, AppSlot> slotMap = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object item : apps) {
            AppTarget appTarget = (AppTarget) item;
            slotMap.put(appTarget.packageName, new AppSlot());
        }
        slots = slotMap;
        // One core and one maximum thread over an unbounded queue runs tasks in submission order.
        // With allowCoreThreadTimeOut the thread exits after 1000 ms idle and is recreated on the
        // next execute.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory("BatteryDiscovery", false));
        executor.allowCoreThreadTimeOut(true);
        worker = executor;
    }

    @Override public boolean onCreate() {
        // Startup work is queued on the worker, so onCreate returns without waiting for it.
        worker.execute(new InitTask((byte) 11, this));
        return true;
    }

    /**
     * Only call() carries data: query and getType return null and the write operations throw
     * UnsupportedOperationException.
     */
    @Nullable @Override public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable @Override public String getType(@NonNull Uri uri) { return null; }
    @Nullable @Override public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) { throw new UnsupportedOperationException(); }

    @Nullable @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Read once at entry; each branch compares it with UID 0, UID 2000 or this process's UID.
        final int caller = Binder.getCallingUid();
        switch (method) {
            case "configure": {
                // Only UID 0 or this process's own UID may change settings.
                if (caller != 0 && caller != Process.myUid())
                    Checks.throwIllegalArgument("Failed requirement.");
                if (extras == null)
                    Checks.throwIllegalState("Required value was null.");
                Set<String> keys = extras.keySet();
                // Every key is validated before anything is written, so one unknown key or one
                // non-Boolean value rejects the whole bundle and leaves prefs untouched; an empty
                // bundle passes and commits nothing.
                if (!keys.isEmpty()) {
                    for (var key : keys) {
                        if (KnownApps.collectFeatureNames().contains(key) && extras.get(key) instanceof Boolean) {
                            continue;
                        } else {
                            Checks.throwIllegalArgument("Failed requirement.");
                        }
                    }
                }
                SharedPreferences.Editor editor = appContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                for (var key : extras.keySet()) {
                    boolean value = extras.getBoolean(key);
                    editor.putBoolean(key, value);
                }
                // commit() rather than apply() makes a failed disk write surface as an exception
                // to the caller.
                if (!editor.commit())
                    Checks.throwIllegalState("Check failed.");
                appContext().getContentResolver().notifyChange(URI, null);
                return Bundle.EMPTY;
            }
            case "reset": {
                if (caller != 0 && caller != Process.myUid())
                    Checks.throwIllegalArgument("Failed requirement.");
                final Context context = appContext();
                final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // The epoch always moves forward even if the clock goes back: a stored 5000 with a
                // clock of 4000 gives 5001, while a clock of 9000 gives 9000.
                long epoch = Math.max(settings.getLong(KEY_RESET_EPOCH, 0L) + 1L, System.currentTimeMillis());
                if (!settings.edit().putLong(KEY_RESET_EPOCH, epoch).commit()) Checks.throwIllegalState("Check failed.");
                List targets;
                // A null or blank arg resets every known app; otherwise arg must name a known
                // package, or the call fails after the epoch is saved but before any file is
                // deleted.
                if (arg == null || StringUtils.isBlank(arg)) {
                    targets = KnownApps.apps;
                } else {
                    AppTarget target = KnownApps.findByPackage(arg);
                    if (target == null) Checks.throwIllegalState("Required value was null.");
                    targets = CollectionFactory.listOf(target);
                }
                for (Object item : targets) {
                    AppTarget target = (AppTarget) item;
                    File directory = store(target).directory;
                    // Only .bin, .lock and .tmp files are removed, and other files stay. A failed
                    // delete is handed to CompatHelper.toFailure instead of aborting the loop.
                    if (directory.isDirectory()) {
                        File[] files = directory.listFiles();
                        if (files != null)
                            for (var file : files) {
                                String name = file.getName();
                                if (name.endsWith(".bin") ||
                                        name.endsWith(".lock") ||
                                        name.endsWith(".tmp")) {
                                    try { file.delete(); } catch (Throwable e) { CompatHelper.toFailure(e); }
                                }
                            }
                    }
                    ((AppSlot) MapUtils.getValue(slots, target.packageName)).cached = null;
                    SharedPreferences status = context.getSharedPreferences("status_" + target.packageName, Context.MODE_PRIVATE);
                    // Only a guard_blocked host status is put back to waiting; any other reported
                    // state is left as it is.
                    if (Equality.areEqual(status.getString("state", ""), "guard_blocked")) {
                        status.edit()
                                .putString("state", "waiting")
                                .putString("error", "")
                                .putLong("updated", System.currentTimeMillis())
                                .commit();
                    }
                }
                // The rediscovery task is queued only after files and slots are cleared, so it
                // cannot pick up the stale cache; observers are notified at once.
                worker.execute(new TaskRunner((byte) 3, targets, this));
                context.getContentResolver().notifyChange(URI, null);
                Bundle result = new Bundle();
                result.putLong(KEY_RESET_EPOCH, epoch);
                return result;
            }
            default: break;
        }
        // targetFor runs before the method is checked, so report, settings and status all need a
        // resolvable package and pass its ownership check.
        AppTarget target = targetFor(arg);
        Context context = appContext();
        SharedPreferences status = context.getSharedPreferences("status_" + target.packageName, Context.MODE_PRIVATE);
        switch (method) {
            case "report": {
                // Report is refused from UID 0 and UID 2000 unless that is this process's UID;
                // other callers were already tied to the target package by targetFor.
                if (caller != Process.myUid() && (caller == 0 || caller == 2000))
                    Checks.throwIllegalState("Check failed.");
                if (extras == null)
                    Checks.throwIllegalState("Required value was null.");
                String state = extras.getString("state");
                // The state must be one of a fixed set of eleven names; a null or unknown state
                // fails.
                if (!CollectionFactory.setOf(new String[]{"active", "suppressed", "disabled", "not_ready", "unsupported", "removal_requested", "error", "wifi_paused", "wifi_active", "cleanup_partial", "guard_blocked"}).contains(state))
                    Checks.throwIllegalArgument("Failed requirement.");
                String errorArg = extras.getString("error", "");
                // A missing or null error becomes empty before StringUtils.truncate is applied
                // with 200.
                String error = StringUtils.truncate(200, errorArg == null ? "" : errorArg);
                // Omitting released keeps the stored count instead of resetting it to 0.
                int released = extras.getInt("released", status.getInt("released", 0));
                // Prefs are written and observers notified only when state, error or released
                // differ from what is stored. Repeated identical reports therefore cause no
                // notification, and the updated time is not refreshed either.
                if (!(Equality.areEqual(status.getString("state", ""), state) && Equality.areEqual(status.getString("error", ""), error) && status.getInt("released", 0) == released)) {
                    status.edit()
                            .putString("state", state)
                            .putString("error", error)
                            .putInt("released", released)
                            .putLong("updated", System.currentTimeMillis())
                            .apply();
                    context.getContentResolver().notifyChange(URI, null);
                }
                return Bundle.EMPTY;
            }
            case "settings":
            case "status":
                break;
            default:
                Checks.throwIllegalArgument("Failed requirement.");
        }

        // prepare may adopt the disk cache or queue discovery; the values below reflect whatever
        // the slot holds right after it returns.
        prepare(target);
        var identity = identity(target);
        AppSlot slot = (AppSlot) MapUtils.getValue(slots, target.packageName);
        CacheResult snapshot;
        {
            ValuePair cached = slot.cached;
            if (cached != null) {
                // A cached pair from another generation is ignored, so stale bindings are never
                // returned. Such a generation arises after an app or system update or a file
                // change. A null identity also discards the pair.
                if (!Equality.areEqual(identity != null ? identity.generation : null, cached.first)) cached = null;
            }
            snapshot = cached != null ? (CacheResult) cached.second : null;
        }
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Bundle result = new Bundle();
        // Settings absent from prefs default to true, both for the master switch and for each
        // option.
        result.putBoolean("enabled", settings.getBoolean("enabled", true));
        result.putLong(KEY_RESET_EPOCH, settings.getLong(KEY_RESET_EPOCH, 0L));
        for (Object option : target.options) {
            String key = ((OptionItem) option).key;
            boolean value = settings.getBoolean(key, true);
            result.putBoolean(key, value);
        }
        // Precedence: no valid identity gives not_installed_or_untrusted, then a running
        // preparation gives preparing, then the cached state, else waiting.
        String state = identity == null ? "not_installed_or_untrusted" :
                (slot.preparing.get() ? "preparing" :
                        (snapshot != null ? snapshot.state : "waiting"));
        result.putString("discovery", state != null ? state : "waiting");
        result.putInt("searches", slot.searches.get());
        result.putBoolean("ready", Equality.areEqual(snapshot != null ? snapshot.state : null, "ready"));
        // Bindings are copied only when the state is ready, each as a string extra next to the
        // settings keys. buildContracts rejects binding names that collide with feature names.
        if (Equality.areEqual(snapshot != null ? snapshot.state : null, "ready")) {
            for (Object item : snapshot.bindings.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                result.putString((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // Only status adds the host-reported fields; settings omits them.
        if (method.equals("status")) {
            result.putString("hostState", status.getString("state", "waiting"));
            result.putString("error", status.getString("error", ""));
            result.putInt("released", status.getInt("released", 0));
            result.putLong("updated", status.getLong("updated", 0L));
        }
        return result;
    }

    /**
     * These public static methods only forward to private helpers so that code outside this class
     * can invoke them.
     */
    public static void runPrepare(ModuleProvider provider, AppTarget target, ContentIdentity identity, AppSlot slot) {
        prepareInBackground(provider, target, identity, slot);
    }

    public static Map runDiscovery(AppSlot slot, AppTarget target, ContentIdentity identity) {
        return buildContracts(slot, target, identity);
    }

    public static void prepareAll(@NonNull List targets, @NonNull ModuleProvider provider) {
        prepareEach(targets, provider);
    }

    public static void bootstrap(@NonNull ModuleProvider provider) {
        prepareBundled(provider);
    }

    /**
     * Loads or computes the result through DiskCache for this generation and pairs it with the
     * generation, which lets call() detect staleness later.
     */
    private static void prepareInBackground(@NonNull ModuleProvider provider, @NonNull AppTarget target, @NonNull ContentIdentity identity, @NonNull AppSlot slot) {
        try {
            DiskCache store = provider.store(target);
            String generation = identity.generation;
            CacheResult result = store.load(generation, new DeferredHookTask((byte) 3, slot, target, identity));
            slot.cached = new ValuePair(identity.generation, result);
        } finally {
            slot.preparing.set(false);
            provider.appContext().getContentResolver().notifyChange(URI, null);
        }
    }

    private static Map<String, String> buildContracts(@NonNull AppSlot slot, @NonNull AppTarget target, @NonNull ContentIdentity identity) {
        // Counted before any work, so failed scans also raise the searches figure that call()
        // reports.
        slot.searches.incrementAndGet();
        Map<String, String> contracts;

        Map<String, String> extras;
        Set<String> reserved = ServiceStates.states;
        // The default target gets a dedicated scan; every other target gets either a fixed
        // contract or one of the per-package finders below.
        if (target.packageName.equals("jp.co.dawncorp.DigiPolice")) {
            String apk = identity.apk;
            ArrayList files = identity.files;
            // The native DexKit library must be loaded before the bridge is constructed.
            System.loadLibrary("dexkit");
            DexKitBridge dexKit = new DexKitBridge(apk);
            try {
                dexKit.setThreadNum(2);
                // The area service is a Service subclass that uses both area notification strings.
                FindClass query = new FindClass();
                ClassMatcher matcher = new ClassMatcher();
                matcher.superClass("android.app.Service");
                matcher.usingStrings(
                        FixedSizeLists.asList(new String[]{"\u30a8\u30ea\u30a2\u901a\u77e5\u3092\u9001\u4fe1\u3059\u308b\u305f\u3081\u306b\u4f4d\u7f6e\u60c5\u5831\u3092\u53d6\u5f97\u3057\u307e\u3059\u3002",
                        "\u4f4d\u7f6e\u60c5\u5831\u53d7\u4fe1"}));
                query.matcher(matcher);
                // A null match aborts discovery with an exception instead of guessing a class.
                ClassData service = dexKit.findClass(query).singleOrNull();
                if (service == null) {
                    throw new IllegalStateException("Area service contract is not unique");
                }
                ArrayList invokes = service.getMethods().single(new MethodFilter((byte) 15)).getInvokes();

                // Candidate registrations: instance calls taking (LocationRequest, callback, Looper).
                ArrayList candidates = new ArrayList<>();
                for (Object item : invokes) {
                    MethodData candidate = (MethodData) item;
                    if (candidate.getParamTypeNames().size() == 3
                            && Equality.areEqual(ListUtils.first(candidate.getParamTypeNames()), "com.google.android.gms.location.LocationRequest")) {
                        List params = candidate.getParamTypeNames();
                        if (params.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (Equality.areEqual(params.get(params.size() - 1), "android.os.Looper") && !Modifier.isStatic(candidate.getModifiers())) {
                            candidates.add(item);
                        }
                    }
                }
                // Duplicate candidates are collapsed, keeping the first occurrence, and the
                // remainder goes to ListUtils.single to obtain the registration.
                HashSet seen = new HashSet<>();
                ArrayList distinct = new ArrayList<>();
                for (Object item : candidates) {
                    if (seen.add(((MethodData) item).getDescriptor())) {
                        distinct.add(item);
                    }
                }
                MethodData register = (MethodData) ListUtils.single(distinct);
                // The middle entry of the registration's three-element list is the callback class
                // name. That class must exist in the APK and declare a void handler taking a
                // single LocationResult.
                String callback = register.getParamTypeNames().get(1);
                ClassData callbackClass = dexKit.getClassData(callback);
                if (callbackClass == null) {
                    throw new IllegalStateException("Missing callback");
                }
                boolean hasResultHandler = false;
                for (MethodData handler : callbackClass.getMethods()) {
                    if (Equality.areEqual(handler.getParamTypeNames(), CollectionFactory.listOf("com.google.android.gms.location.LocationResult"))
                            && Equality.areEqual(handler.getReturnTypeName(), "void")) {
                        hasResultHandler = true;
                        break;
                    }
                }
                if (!hasResultHandler) {
                    throw new IllegalStateException("Unexpected callback contract");
                }
                ClassData client = register.getDeclaredClass();
                if (client == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // The removal method is looked up on the class that owns the registration, through
                // a filter built from the registration and the callback name.
                MethodData remove = client.getMethods().single(new SearchFilter((byte) 0, register, callback));
                // If the service's parameterless onDestroy already invokes that removal method,
                // discovery ends with an exception and no contract is produced.
                for (MethodData serviceMethod : service.getMethods()) {
                    if (Equality.areEqual(serviceMethod.getName(), "onDestroy") && serviceMethod.getParamTypeNames().isEmpty()) {
                        for (MethodData invoked : serviceMethod.getInvokes()) {
                            if (Equality.areEqual(invoked.getDescriptor(), remove.getDescriptor())) {
                                throw new IllegalStateException("Upstream service already removes its location callback");
                            }
                        }
                    }
                }
                // area_guard records whether LibAppVerifier accepts the identity's file list; the
                // other six entries name the discovered service, client, register, remove,
                // callback and task.
                String areaGuard = LibAppVerifier.isLibAppTrusted(files) ? "reviewed" : "unreviewed";
                ValuePair[] pairs = new ValuePair[7];
                pairs[0] = new ValuePair("area_guard", areaGuard);
                pairs[1] = new ValuePair("service", service.getName());
                pairs[2] = new ValuePair("client", register.getDeclaredClassName());
                pairs[3] = new ValuePair("register", register.getName());
                pairs[4] = new ValuePair("remove", remove.getName());
                pairs[5] = new ValuePair("callback", callback);
                pairs[6] = new ValuePair("task", register.getReturnTypeName());
                contracts = MapUtils.mapOf(pairs);
            } catch (Throwable failure) {
                try {
                    throw failure;
                } finally {
                    Equality.closeSuppressed(dexKit, failure);
                }
            }
            dexKit.close();
        } else {
            String packageName = target.packageName;
            String apk = identity.apk;
            // Two packages share the fixed android-ble-wifi contract and one gets
            // android-wallpaper-trim. Any target whose KnownApps contract is
            // android-bg-gpu-trim-v1 gets android-bg-gpu-trim. None of these open the APK.
            if (!packageName.equals("com.govee.home") && !packageName.equals("co.candyhouse.sesame2")) {
                if (packageName.equals("jp.kamesan.android.multiple_picture_wallpaper_2")) {
                    contracts = Collections.singletonMap(KEY_CONTRACT, "android-wallpaper-trim");
                } else {
                    AppTarget knownApp = KnownApps.findByPackage(packageName);
                    if (Equality.areEqual(knownApp != null ? knownApp.contract : null, "android-bg-gpu-trim-v1")) {
                        contracts = Collections.singletonMap(KEY_CONTRACT, "android-bg-gpu-trim");
                    } else {
                        System.loadLibrary("dexkit");
                        DexKitBridge dexKit = new DexKitBridge(apk);
                        try {
                            dexKit.setThreadNum(2);
                            // Each remaining package has its own finder over the bridge, and one
                            // also reads the system framework jar; an unlisted package fails with
                            // Unknown target.
                            switch (packageName) {
                                case "com.microsoft.appmanager":
                                    contracts = ExtraDiscovery.INSTANCE.windows(dexKit);
                                    break;
                                case "com.pryshedko.mtisland":
                                    contracts = Collections.singletonMap(KEY_CONTRACT, "android-widget-preview");
                                    break;
                                case "com.tplink.iot":
                                    contracts = CleanupDiscovery.INSTANCE.explore(packageName, dexKit);
                                    break;
                                case "com.adamrocker.android.input.simeji":
                                    contracts = CleanupDiscovery.INSTANCE.explore(packageName, dexKit);
                                    break;
                                case "com.sec.android.app.samsungapps":
                                    contracts = GalaxyStoreDiscovery.INSTANCE.explore(dexKit);
                                    break;
                                case "app.landrop.landrop_flutter":
                                    contracts = LifecycleDiscovery.INSTANCE.explore(packageName, dexKit);
                                    break;
                                case "rakkashin.earpieceeq":
                                    contracts = ExtraDiscovery.INSTANCE.equalizer(dexKit);
                                    break;
                                case "wni.WeathernewsTouch.jp":
                                    contracts = CleanupDiscovery.INSTANCE.explore(packageName, dexKit);
                                    break;
                                case "com.samsung.android.oneconnect":
                                    contracts = CleanupDiscovery.INSTANCE.explore(packageName, dexKit);
                                    break;
                                case "com.samsung.android.sead":
                                    contracts = CameraWorkerDiscovery.INSTANCE.explore(dexKit, "/system/framework/framework.jar");
                                    break;
                                case "com.eco.global.app":
                                    contracts = ExtraDiscovery.INSTANCE.ecovacs(dexKit);
                                    break;
                                case "com.samsung.android.mcfds":
                                    contracts = LifecycleDiscovery.INSTANCE.explore(packageName, dexKit);
                                    break;
                                default:
                                    throw new IllegalStateException("Unknown target");
                            }
                        } catch (Throwable failure) {
                            try {
                                throw failure;
                            } finally {
                                Equality.closeSuppressed(dexKit, failure);
                            }
                        }
                        dexKit.close();
                    }
                }
            } else {
                contracts = Collections.singletonMap(KEY_CONTRACT, "android-ble-wifi");
            }
        }
        String apk = identity.apk;
        // The APK path is always added under apk. Because singletonMap results are immutable,
        // non-empty contracts are copied into a LinkedHashMap first, which keeps their order.
        if (contracts.isEmpty()) {
            extras = Collections.singletonMap("apk", apk);
        } else {
            Map<String, String> result = new LinkedHashMap<>(contracts);
            result.put("apk", apk);
            extras = result;
        }
        Set<String> reservedFeatures = KnownApps.collectFeatureNames();
        Set<String> keys = extras.keySet();
        // Any binding name equal to a feature setting or a ServiceStates name throws. Settings and
        // bindings share one bundle in call(), where such a name would overwrite a value.
        for (String key : keys) {
            if (reservedFeatures.contains(key) || reserved.contains(key)) {
                Checks.throwIllegalArgument("Discovery binding collides with configuration");
                return null;
            }
        }
        return extras;
    }

    /**
     * Each target has its own cache directory under filesDir/dexkit/<package>, the same one reset
     * clears.
     */
    private final DiskCache store(AppTarget target) {
        File filesDir = appContext().getFilesDir();
        File file = new File(filesDir, "dexkit/" + target.packageName);
        return new DiskCache(file);
    }

    /**
     * A null package falls back to the default target. Any caller other than this process, UID 0
     * or UID 2000 must have the package among those registered to its UID. The package must also
     * pass identity(), or the call fails.
     */
    private final AppTarget targetFor(String packageName) {
        final int caller = Binder.getCallingUid();
        if (packageName == null) packageName = "jp.co.dawncorp.DigiPolice";
        AppTarget target = KnownApps.findByPackage(packageName);
        if (target == null) Checks.throwIllegalState("Required value was null.");
        if (caller != Process.myUid() && caller != 0 && caller != 2000) {
            String[] packages = appContext().getPackageManager().getPackagesForUid(caller);
            // getPackagesForUid may return null; an empty array then makes the ownership check
            // below fail.
            if (packages == null) packages = new String[0];
            int index = -1;
            int position = 0;
            int size = packages.length;
            while (true) {
                if (position >= size) {
                    break;
                }
                String candidate = packages[position];
                if (packageName.equals(candidate)) {
                    index = position;
                    break;
                }
                ++position;
            }
            if (index < 0) Checks.throwIllegalState("Check failed.");
            if (identity(target) == null)
                Checks.throwIllegalState("Reviewed installed host required");
        }
        return target;
    }

    /**
     * Wraps getContext() and fails instead of returning null.
     */
    private final Context appContext() {
        Context context = getContext();
        if (context == null) Checks.throwIllegalState("Required value was null.");
        return context;
    }

    /**
     * Returns null when the package is missing or any check below throws IllegalStateException;
     * callers treat null as not installed or untrusted.
     */
    private final ContentIdentity identity(AppTarget target) {
        try {
            PackageManager pm = appContext().getPackageManager();
            String packageName = target.packageName;
            String contract = target.contract;
            String signatureSha256 = target.signatureSha256;
            PackageInfo pkg = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = pkg.signingInfo;
            // With multiple signers the current content signers are checked; otherwise the whole
            // signing-certificate history is, so a rotated key still matches the digest of an
            // earlier certificate.
            Signature[] sequence = signingInfo != null ? (signingInfo.hasMultipleSigners() ?
                    signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory()) : null;
            Signature[] signers = sequence == null ? new Signature[0] : sequence;
            // With a configured digest, some signer's CompatHelper.digestHex must equal it
            // exactly. With an empty digest only targets on contract android-bg-gpu-trim-v1 pass,
            // and only when they have at least one signer.
            if (signatureSha256.length() > 0) {
                boolean matched = false;
                for (Signature signature : signers) {
                    if (CompatHelper.digestHex(signature.toByteArray()).equals(signatureSha256)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) throw new IllegalStateException("Check failed.");
            } else if (!contract.equals("android-bg-gpu-trim-v1") || signers.length == 0) {
                throw new IllegalStateException("Check failed.");
            }
            ApplicationInfo applicationInfo = pkg.applicationInfo;
            if (applicationInfo == null)
                throw new IllegalStateException("Required value was null.");

            // The file list is the base APK, then any split APKs, plus the framework jar for the
            // one target whose finder reads it.
            List frameworkJar = target.packageName.equals("com.samsung.android.sead") ? CollectionFactory.listOf("/system/framework/framework.jar") : EmptyList.INSTANCE;
            String[] splitSourceDirs = applicationInfo.splitSourceDirs;
            ArrayList files = ListUtils.concat(
                    ListUtils.concatArray(CollectionFactory.listOf(applicationInfo.sourceDir),
                            splitSourceDirs != null ? splitSourceDirs : new String[0]),
                    frameworkJar);
            ArrayList stamps = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(files));
            for (Object item : files) {
                String path = (String) item;
                File file = new File(path);
                // Each stamp is path:length:mtime, for example "/a/base.apk:1024:5000". For a
                // missing file, File.length and lastModified give 0, so the file still yields a
                // stamp.
                stamps.add(path + ":" + file.length() + ":" + file.lastModified());
            }
            String fingerprint = Build.FINGERPRINT;
            // The generation changes when the contract, system build, version code, update time,
            // expected digest or any file stamp changes, which invalidates both the in-memory and
            // the disk cache.
            String generation = CompatHelper.generationKey(contract, fingerprint != null ? fingerprint : "", pkg.getLongVersionCode(), pkg.lastUpdateTime, signatureSha256, stamps);
            String sourceDir = applicationInfo.sourceDir;
            // sourceDir is the base APK that DexKit opens; files keeps the full list for the
            // verifier.
            return new ContentIdentity(generation, sourceDir, files);
        } catch (PackageManager.NameNotFoundException | IllegalStateException rejected) {
            return null;
        }
    }

    /**
     * synchronized, so concurrent binder calls cannot both pass the checks below and read or queue
     * work for the same target twice.
     */
    private final synchronized void prepare(AppTarget target) {
        var current = identity(target);
        if (current == null) return;
        AppSlot slot = (AppSlot) MapUtils.getValue(slots, target.packageName);
        ValuePair cached = slot.cached;
        // Nothing happens when the slot already holds this generation or a preparation is running.
        if (!Equality.areEqual(cached != null ? (String) cached.first : null, current.generation)) {
            if (slot.preparing.get()) return;
            CacheResult stored = null;
            // Cached results are stored under the digest of the generation key.
            byte[] bytes = current.generation.getBytes(StandardCharsets.UTF_8);
            File file = new File(store(target).directory, CompatHelper.digestHex(bytes).concat(".bin"));
            if (file.exists()) stored = DiskCache.read(file);
            // A stored result is used unless it is interrupted with fewer than 3 attempts: an
            // interrupted result with 2 attempts is probed again, one with 3 is accepted.
            // compareAndSet lets only one caller set preparing and queue a probe until the flag is
            // cleared.
            if (stored != null && !(Equality.areEqual(stored.state, "interrupted") && CompatHelper.getAttemptCount(stored) < 3)) {
                slot.cached = new ValuePair(current.generation, stored);
            } else if (slot.preparing.compareAndSet(false, true)) {
                worker.execute(new ProbeTask(this, target, current, slot));
            }
        }
    }

    /**
     * Prepares the given targets in list order on the calling thread; each prepare only reads the
     * cache or queues the heavy work.
     */
    private static final void prepareEach(@NonNull List targets, @NonNull ModuleProvider provider) {
        for (Object target : targets) { provider.prepare((AppTarget) target); }
    }

    /**
     * Same as prepareEach, but over every known app.
     */
    private static final void prepareBundled(@NonNull ModuleProvider provider) {
        for (Object target : KnownApps.apps) { provider.prepare((AppTarget) target); }
    }
}
