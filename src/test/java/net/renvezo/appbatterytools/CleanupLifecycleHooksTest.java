/*
 * Loads one target package at a time with a single option on or off and its discovery bindings,
 * then calls a bound method of a nested class through the loaded framework so any installed hook
 * runs around it. Each case then checks the object's state (a counter, a timer, a lock, scan
 * callbacks or a thread pool) and the reports the provider recorded, which tell active, disabled,
 * partial and unsupported installs apart. Loads share static provider state and the static host,
 * so a case finishes its hooked calls on one framework before the next load replaces it.
 */
package net.renvezo.appbatterytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The targets that ExtraHooks hands to CleanupHooks and LifecycleHooks, loaded through the
 * framework stand-in with their option on and off. The nested classes play the target apps'
 * classes; their calls of hooked framework methods go through the stand-in, as the framework
 * would route them.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanupLifecycleHooksTest {
    /**
     * Static so the nested classes' methods can route their framework calls, such as
     * MulticastLock.acquire or BluetoothLeScanner.stopScan, through whichever framework load
     * created last.
     */
    static StandInFramework host;

    /**
     * Builds settings with the package enabled, discovery marked "ready" and one option, adds
     * bindings given as name, value pairs (an odd count fails on bindings[i + 1]), points the
     * provider at them and loads the package into a fresh framework.
     */
    private static StandInFramework load(String packageName, String option, boolean on, String... bindings) throws Exception {
        Bundle settings = new Bundle();
        settings.putBoolean("enabled", true);
        settings.putString("discovery", "ready");
        settings.putBoolean(option, on);
        for (int i = 0; i < bindings.length; i += 2) settings.putString(bindings[i], bindings[i + 1]);
        Robolectric.setupContentProvider(HookEntryTest.TestProvider.class, Targets.AUTHORITY);
        // The provider's settings and reports are static and shared by every load; clearing the
        // reports makes each case's assertions see only what its latest load reported.
        HookEntryTest.TestProvider.settings = settings;
        HookEntryTest.TestProvider.reports.clear();
        host = new StandInFramework();
        PlayHookFramework.load(host, packageName);
        return host;
    }

    /**
     * Gives a JVM type descriptor for binding strings; a nested class keeps its '$', so Beacon
     * becomes "Lnet/renvezo/appbatterytools/CleanupLifecycleHooksTest$Beacon;" and its stop
     * binding ends "->stop()V".
     */
    private static String type(Class<?> type) {
        return "L" + type.getName().replace('.', '/') + ";";
    }

    /**
     * Expected provider records read package, state and error text separated by spaces; with no
     * error a record ends in a space, as "... active ", while a refused cleanup further down
     * carries the exception text after the state.
     */
    private static List<String> reports(String packageName, String... states) {
        List<String> reports = new ArrayList<>();
        for (String state : states) reports.add(packageName + " " + state + " ");
        return reports;
    }

    /**
     * A fresh multicast lock from the application's WifiManager; it starts not held.
     */
    private static WifiManager.MulticastLock lock() {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).createMulticastLock("test");
    }

    private static Method method(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        return owner.getDeclaredMethod(name, params);
    }

    // Simeji: the SDK's ANR polling scheduler.
    public static final class AnrPolling {
        static int scheduled;
        /**
         * Counts calls, so a count of 0 after the call shows the hook skipped the original body.
         */
        public static void schedule() { scheduled++; }
    }

    @Test
    public void simejiSkipsAnrPolling() throws Exception {
        String binding = type(AnrPolling.class) + "->schedule()V";
        Method schedule = method(AnrPolling.class, "schedule");
        AnrPolling.scheduled = 0;
        // schedule is static, so the call has no receiver; with the option on two "active" reports
        // are expected, with it off a single "disabled" and no "active".
        load(Targets.SIMEJI, "simeji_anr", true, "simeji_schedule", binding).invoke(schedule, null);
        assertEquals(0, AnrPolling.scheduled);
        assertEquals(reports(Targets.SIMEJI, "active", "active"), HookEntryTest.TestProvider.reports);
        load(Targets.SIMEJI, "simeji_anr", false, "simeji_schedule", binding).invoke(schedule, null);
        assertEquals(1, AnrPolling.scheduled);
        assertEquals(reports(Targets.SIMEJI, "disabled"), HookEntryTest.TestProvider.reports);
    }

    // Weathernews: the beacon receiver whose stop only purges its timer.
    public static final class Beacon {
        /**
         * A daemon timer, so one left uncancelled cannot keep the runner's JVM alive.
         */
        Timer timer = new Timer(true);
        public void stop() { timer.purge(); }
    }

    @Test
    public void weathernewsStopCancelsTheOwnedTimer() throws Exception {
        String[] bindings = {"weather_stop", type(Beacon.class) + "->stop()V", "weather_timer_field", type(Beacon.class) + "->timer:Ljava/util/Timer;"};
        Beacon on = new Beacon();
        load(Targets.WEATHER, "weather_timer", true, bindings).invoke(method(Beacon.class, "stop"), on);
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this proves
        // the hooked stop cancelled the timer that the original stop only purges.
        assertThrows(IllegalStateException.class, () -> on.timer.schedule(new TimerTask() { @Override public void run() { } }, 60_000));
        assertEquals(reports(Targets.WEATHER, "active", "active"), HookEntryTest.TestProvider.reports);
        Beacon off = new Beacon();
        load(Targets.WEATHER, "weather_timer", false, bindings).invoke(method(Beacon.class, "stop"), off);
        // With the option off the timer still accepts tasks; it is cancelled here to end its
        // thread.
        off.timer.schedule(new TimerTask() { @Override public void run() { } }, 60_000);
        off.timer.cancel();
    }

    // Tapo: a camera start that takes the mDNS lock and fails before the camera is registered.
    public static final class Cameras {
        WifiManager.MulticastLock lock = lock();
        HashMap<Long, Object> callbacks = new HashMap<>();
        public void start(String host, long id, long timeout, Object listener) throws Exception {
            // The acquire goes through the framework so hooks on MulticastLock can see it; the
            // throw that follows means no camera ever reaches callbacks.
            CleanupLifecycleHooksTest.host.invoke(WifiManager.MulticastLock.class.getDeclaredMethod("acquire"), lock);
            throw new IllegalStateException("discovery failed");
        }
    }

    @Test
    public void tapoReleasesTheLockOfAFailedStart() throws Exception {
        String[] bindings = {"tapo_start", type(Cameras.class) + "->start(Ljava/lang/String;JJLjava/lang/Object;)V",
            "tapo_lock", type(Cameras.class) + "->lock:Landroid/net/wifi/WifiManager$MulticastLock;",
            "tapo_callbacks", type(Cameras.class) + "->callbacks:Ljava/util/HashMap;"};
        Method start = method(Cameras.class, "start", String.class, long.class, long.class, Object.class);
        Cameras on = new Cameras();
        StandInFramework framework = load(Targets.TAPO, "tapo_release", true, bindings);
        // The start's failure still reaches the caller with the hook on; only the lock it took is
        // released.
        assertThrows(IllegalStateException.class, () -> framework.invoke(start, on, "cam", 7L, 10L, null));
        assertFalse(on.lock.isHeld());
        assertEquals(reports(Targets.TAPO, "active", "active"), HookEntryTest.TestProvider.reports);
        Cameras off = new Cameras();
        StandInFramework plain = load(Targets.TAPO, "tapo_release", false, bindings);
        assertThrows(IllegalStateException.class, () -> plain.invoke(start, off, "cam", 7L, 10L, null));
        // Without the hook the failed start leaves its lock held.
        assertTrue(off.lock.isHeld());
    }

    // SmartThings: a discovery subscription that creates and takes the lock; only a valid address
    // hands it to the emitter's cancellable.
    public static final class Discovery {
        WifiManager.MulticastLock lock;
    }

    public static final class Emitter {
        Runnable cancellable;
        public void setCancellable(Runnable cancellable) { this.cancellable = cancellable; }
    }

    public static final class Subscription {
        final Discovery discovery = new Discovery();
        boolean valid;
        public void subscribe(Emitter emitter) throws Exception {
            WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            // Creating the lock through the framework lets hooks on createMulticastLock see it,
            // with the Discovery class name as its tag.
            discovery.lock = (WifiManager.MulticastLock) host.invoke(WifiManager.class.getDeclaredMethod("createMulticastLock", String.class), wifi, Discovery.class.getName());
            discovery.lock.acquire();
            // Only a valid subscription hands release to the emitter, which then owns the lock.
            if (valid) host.invoke(Emitter.class.getDeclaredMethod("setCancellable", Runnable.class), emitter, (Runnable) discovery.lock::release);
        }
    }

    @Test
    public void smartThingsReleasesALockNoSubscriptionAccepted() throws Exception {
        String[] bindings = {"smart_subscribe", type(Subscription.class) + "->subscribe(" + type(Emitter.class) + ")V",
            "smart_owner_fields", type(Subscription.class) + "->discovery:" + type(Discovery.class),
            "smart_lock", type(Discovery.class) + "->lock:Landroid/net/wifi/WifiManager$MulticastLock;",
            "smart_cancellable", type(Emitter.class) + "->setCancellable(Ljava/lang/Runnable;)V"};
        Method subscribe = method(Subscription.class, "subscribe", Emitter.class);
        StandInFramework framework = load(Targets.SMARTTHINGS, "smartthings_release", true, bindings);
        Subscription accepted = new Subscription();
        accepted.valid = true;
        framework.invoke(subscribe, accepted, new Emitter());
        // An accepted subscription keeps its lock held, since its cancellable will release it.
        assertTrue(accepted.discovery.lock.isHeld());
        Subscription invalid = new Subscription();
        framework.invoke(subscribe, invalid, new Emitter());
        // For a subscription that handed over no cancellable the field ends up null, so the hook
        // cleared the lock it created.
        assertNull(invalid.discovery.lock);
        assertEquals(reports(Targets.SMARTTHINGS, "active", "active"), HookEntryTest.TestProvider.reports);
        Subscription off = new Subscription();
        load(Targets.SMARTTHINGS, "smartthings_release", false, bindings).invoke(subscribe, off, new Emitter());
        assertTrue(off.discovery.lock.isHeld());
    }

    // LANDrop: a Flutter service whose engine is detached on destroy; the subclass holds the lock.
    public static class FlutterService {
        final Delegate delegate = new Delegate();
        /**
         * Read through landrop_owner_policy; true means the engine goes with the service.
         */
        public boolean destroyEngineWithActivity() { return true; }
        /**
         * Detaching here makes the delegate, engine, jni chain that the bindings walk report
         * isAttached false after destroy.
         */
        public void onDestroy() { delegate.engine.jni.attached = false; }
    }

    public static final class Delegate { final Engine engine = new Engine(); }
    public static final class Engine { final Jni jni = new Jni(); }
    public static final class Jni {
        boolean attached = true;
        public boolean isAttached() { return attached; }
    }

    public static final class DiscoveryService extends FlutterService {
        /**
         * Taken in the instance initializer, so each service starts with its lock held.
         */
        WifiManager.MulticastLock lock = lock();
        { lock.acquire(); }
    }

    @Test
    public void landropReleasesTheLockOfAFinishedEngine() throws Exception {
        String[] bindings = {"landrop_lock_field", type(DiscoveryService.class) + "->lock:Landroid/net/wifi/WifiManager$MulticastLock;",
            "landrop_destroy", type(FlutterService.class) + "->onDestroy()V",
            "landrop_owner_policy", type(FlutterService.class) + "->destroyEngineWithActivity()Z",
            "landrop_delegate_field", type(FlutterService.class) + "->delegate:" + type(Delegate.class),
            "landrop_engine_field", type(Delegate.class) + "->engine:" + type(Engine.class),
            "landrop_jni_field", type(Engine.class) + "->jni:" + type(Jni.class),
            "landrop_attached", type(Jni.class) + "->isAttached()Z"};
        Method destroy = method(FlutterService.class, "onDestroy");
        DiscoveryService on = new DiscoveryService();
        // Kept aside because the hooked destroy also sets the field to null, as checked next.
        WifiManager.MulticastLock held = on.lock;
        load(Targets.LANDROP, "landrop_release", true, bindings).invoke(destroy, on);
        assertFalse(held.isHeld());
        assertNull(on.lock);
        assertEquals(reports(Targets.LANDROP, "active", "active"), HookEntryTest.TestProvider.reports);
        DiscoveryService off = new DiscoveryService();
        load(Targets.LANDROP, "landrop_release", false, bindings).invoke(destroy, off);
        assertTrue(off.lock.isHeld());
    }

    // Continuity: a BLE scanner whose stop walks its callbacks; the system refuses the first stop.
    public static final class BleScanner {
        BluetoothLeScanner scanner;
        ArrayList<ScanCallback> callbacks = new ArrayList<>();
        public void stopScan() throws Exception {
            // Each stop goes through the framework so the refusal hook of scanning applies; an
            // unhooked run throws on the first callback, leaving the rest started and the list
            // uncleared.
            for (ScanCallback callback : callbacks) host.invoke(BluetoothLeScanner.class.getDeclaredMethod("stopScan", ScanCallback.class), scanner, callback);
            callbacks.clear();
        }
    }

    private static BleScanner scanning(StandInFramework framework) throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Enabled first, since getBluetoothLeScanner returns null for an adapter that is off.
        adapter.enable();
        BleScanner owner = new BleScanner();
        owner.scanner = adapter.getBluetoothLeScanner();
        // Two scans start; the first callback is the one the hook below refuses.
        for (int i = 0; i < 2; i++) {
            ScanCallback callback = new ScanCallback() { };
            owner.scanner.startScan(callback);
            owner.callbacks.add(callback);
        }
        ScanCallback refused = owner.callbacks.get(0);
        // Refuses stopScan for the first callback only and passes every other call on.
        framework.hook(BluetoothLeScanner.class.getDeclaredMethod("stopScan", ScanCallback.class)).intercept(chain -> {
            if (chain.getArgs().get(0) == refused) throw new IllegalStateException("BT Adapter is not turned ON");
            return chain.proceed();
        });
        return owner;
    }

    @Test
    public void continuityStopsTheWholeBatchAndReportsTheRefusal() throws Exception {
        String[] bindings = {"continuity_stop", type(BleScanner.class) + "->stopScan()V",
            "continuity_scanner_field", type(BleScanner.class) + "->scanner:Landroid/bluetooth/le/BluetoothLeScanner;",
            "continuity_callbacks_field", type(BleScanner.class) + "->callbacks:Ljava/util/ArrayList;"};
        Method stop = method(BleScanner.class, "stopScan");
        StandInFramework framework = load(Targets.CONTINUITY, "continuity_cleanup", true, bindings);
        BleScanner on = scanning(framework);
        ScanCallback second = on.callbacks.get(1);
        // With cleanup on, the call returns despite the refusal, the second callback is stopped,
        // and the provider gets one "active" and a cleanup_partial record carrying the exception's
        // simple name and message.
        framework.invoke(stop, on);
        assertFalse(Shadows.shadowOf(on.scanner).getScanCallbacks().contains(second));
        assertEquals(List.of(Targets.CONTINUITY + " active ", Targets.CONTINUITY + " cleanup_partial IllegalStateException: BT Adapter is not turned ON"), HookEntryTest.TestProvider.reports);
        StandInFramework plain = load(Targets.CONTINUITY, "continuity_cleanup", false, bindings);
        BleScanner off = scanning(plain);
        // Option off: the refusal reaches the caller at the first callback, so both scans stay
        // registered.
        assertThrows(IllegalStateException.class, () -> plain.invoke(stop, off));
        assertTrue(Shadows.shadowOf(off.scanner).getScanCallbacks().containsAll(off.callbacks));
    }

    // Samsung display adjustment: a camera device with its private single-thread worker.
    public static final class CameraDevice {
        /**
         * Static so the hook can read it through sead_factory_field; IdleCameraWorker.retire only
         * changes a pool whose threadFactory is this same instance.
         */
        static final ThreadFactory FACTORY = runnable -> new Thread(runnable, "CameraDeviceExecutor");
        /**
         * newSingleThreadExecutor returns a wrapping executor rather than a ThreadPoolExecutor, so
         * IdleCameraWorker.unwrap has to find the pool in its fields.
         */
        final Executor executor = Executors.newSingleThreadExecutor(FACTORY);
    }

    public static final class StateCallback {
        public void onClosed(CameraDevice device) { }
    }

    @Test
    public void seadLetsAClosedCameraWorkerGoIdle() throws Exception {
        // The "contract" binding picks the hook variant; "sead-camera-idle-worker" is the one that
        // installs the onClosed hook.
        String[] bindings = {"contract", "sead-camera-idle-worker", "sead_closed", type(StateCallback.class) + "->onClosed(" + type(CameraDevice.class) + ")V",
            "sead_executor_field", type(CameraDevice.class) + "->executor:Ljava/util/concurrent/Executor;",
            "sead_factory_field", type(CameraDevice.class) + "->FACTORY:Ljava/util/concurrent/ThreadFactory;"};
        Method closed = method(StateCallback.class, "onClosed", CameraDevice.class);
        CameraDevice on = new CameraDevice();
        load(Targets.SEAD, "sead_idle", true, bindings).invoke(closed, new StateCallback(), on);
        // After onClosed with the option on, the pool allows core thread time-out, so its single
        // thread can exit when idle.
        assertTrue(IdleCameraWorker.INSTANCE.unwrap(on.executor).allowsCoreThreadTimeOut());
        assertEquals(reports(Targets.SEAD, "active", "active"), HookEntryTest.TestProvider.reports);
        CameraDevice off = new CameraDevice();
        load(Targets.SEAD, "sead_idle", false, bindings).invoke(closed, new StateCallback(), off);
        assertFalse(IdleCameraWorker.INSTANCE.unwrap(off.executor).allowsCoreThreadTimeOut());
        // Where the framework has no private camera worker, the hooks say so and install nothing.
        StandInFramework unsupported = load(Targets.SEAD, "sead_idle", true, "contract", "sead-private-worker-unavailable");
        assertEquals(0, unsupported.hookCount(closed));
        assertEquals(reports(Targets.SEAD, "unsupported"), HookEntryTest.TestProvider.reports);
        ((ExecutorService) on.executor).shutdown();
        ((ExecutorService) off.executor).shutdown();
    }
}
