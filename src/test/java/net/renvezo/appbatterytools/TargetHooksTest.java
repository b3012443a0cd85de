/*
 * Tests each target's hooks by loading HookEntry with a settings Bundle, then calling the hooked
 * methods through framework.invoke on small nested classes shaped like the target's code. settings
 * names these classes with descriptors that start with SELF, so the hooks bind to them. Most tests
 * loop over the option on and then off, loading again each time. With it on, they expect the
 * changed behaviour and two "active" reports; with it off, the plain behaviour and one "disabled"
 * report. framework is replaced on every load, so each invoke has to follow the load it belongs
 * to.
 */
package net.renvezo.appbatterytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.sec.android.app.samsungapps.slotpage.GalaxyAppsMainActivity;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Each target's hooks, installed by HookEntry through the framework stand-in, on real calls. */
@RunWith(RobolectricTestRunner.class)
public class TargetHooksTest {
    /**
     * Start of the dex descriptor of this class's nested types; a binding value such as
     * "Adapter;->future()..." becomes this prefix followed by Adapter's member signature.
     */
    private static final String SELF = "Lnet/renvezo/appbatterytools/TargetHooksTest$";
    /**
     * Replaced by every load, so it always refers to the most recent package loaded.
     */
    private StandInFramework framework;

    /**
     * Unlike MemoryTrimHooksTest.load, the bundle is used exactly as given, with no "enabled" key
     * added.
     */
    private HookEntry load(String packageName, Bundle settings) throws Exception {
        Robolectric.setupContentProvider(HookEntryTest.TestProvider.class, Targets.AUTHORITY);
        HookEntryTest.TestProvider.settings = settings;
        HookEntryTest.TestProvider.reports.clear();
        framework = new StandInFramework();
        return PlayHookFramework.load(framework, packageName);
    }

    /**
     * bindings come in key and value pairs: ("opened", "Adapter;->opened(...)V") stores key
     * "opened" with SELF prefixed to the value; an odd count makes bindings[i + 1] throw.
     */
    private static Bundle settings(String option, boolean on, String... bindings) {
        Bundle settings = new Bundle();
        settings.putString("discovery", "ready");
        settings.putBoolean(option, on);
        for (int i = 0; i < bindings.length; i += 2) settings.putString(bindings[i], SELF + bindings[i + 1]);
        return settings;
    }

    /**
     * Builds entries in the provider's format, package, space, state, space, for example "pkg
     * active " for each state given.
     */
    private static List<String> reports(String packageName, String... states) {
        List<String> reports = new ArrayList<>();
        for (String state : states) reports.add(packageName + " " + state + " ");
        return reports;
    }

    /** Link to Windows: a connection adapter whose future already completed, its clients and their data. */
    public static final class Client {
        boolean closed;
        public void close() { closed = true; }
    }
    public static final class Data {
        final List<Client> clients = new ArrayList<>();
        /**
         * Declared to return Object, as the binding's descriptor says; the hook gets the client
         * list through it.
         */
        public Object clients() { return clients; }
    }
    public static final class Adapter {
        final CompletableFuture<Data> future = new CompletableFuture<>();
        public CompletableFuture<Data> future() { return future; }
        /**
         * Empty: whatever happens to the client comes only from the hook.
         */
        public void opened(Client client) { }
    }

    @Test
    public void windowsClientOpenedAfterTheFutureCompletedIsClosed() throws Exception {
        Method opened = Adapter.class.getMethod("opened", Client.class);
        for (boolean on : new boolean[] {true, false}) {
            load(Targets.WINDOWS, settings("windows_connections", on, "opened", "Adapter;->opened(" + SELF + "Client;)V",
                    "opened_future", "Adapter;->future()Ljava/util/concurrent/CompletableFuture;",
                    "result_data", "Data;->clients()Ljava/lang/Object;", "client_close", "Client;->close()V"));
            Adapter adapter = new Adapter();
            Data data = new Data();
            Client held = new Client();
            Client late = new Client();
            data.clients.add(held);
            // The future is completed before either opened call, so both clients arrive after it.
            adapter.future.complete(data);
            framework.invoke(opened, adapter, held);
            framework.invoke(opened, adapter, late);
            assertFalse(held.closed);
            // held is in the data's client list and stays open; late is not in it and is closed
            // only when the option is on.
            assertEquals(on, late.closed);
            assertEquals(on ? reports(Targets.WINDOWS, "active", "active") : reports(Targets.WINDOWS, "disabled"), HookEntryTest.TestProvider.reports);
        }
    }

    /** Earpiece EQ: the identity hash of a route, counting how often it is really computed. */
    public static final class Eq {
        /**
         * Counts the calls that really reach the method body, as opposed to answers the hook gives
         * itself.
         */
        static int computed;
        public static String identity(String a, String b, String c) { computed++; return a + b + c; }
        public static boolean select(Context context) { return true; }
    }

    @Test
    public void equalizerIdentityIsComputedOncePerRoute() throws Exception {
        Method identity = Eq.class.getMethod("identity", String.class, String.class, String.class);
        for (boolean on : new boolean[] {true, false}) {
            load(Targets.EQ, settings("eq_events", on, "eq_identity", "Eq;->identity(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                    "eq_select", "Eq;->select(Landroid/content/Context;)Z"));
            Eq.computed = 0;
            // A null receiver because identity is static; the same route asked twice computes once
            // with the option on, so the count is 1, and twice with it off, so 2.
            assertEquals("abc", framework.invoke(identity, null, "a", "b", "c"));
            assertEquals("abc", framework.invoke(identity, null, "a", "b", "c"));
            assertEquals(on ? 1 : 2, Eq.computed);
            assertEquals(on ? reports(Targets.EQ, "active", "active") : reports(Targets.EQ, "disabled"), HookEntryTest.TestProvider.reports);
        }
    }

    /** ECOVACS: the Matter controller owner, which takes a multicast lock and never lets it go. */
    public static final class Matter {
        /**
         * The hook reaches these static fields through the matter_lock and matter_controller field
         * bindings.
         */
        static WifiManager.MulticastLock lock;
        static Object controller;
        public static void initialize(Context context) {
            lock = context.getSystemService(WifiManager.class).createMulticastLock("matter");
            lock.acquire();
        }
        public static Object create(Context context) { return controller = new Object(); }
        public static void destroy() { controller = null; }
    }

    @Test
    public void ecovacsReleasesTheMulticastLockOnceTheControllerIsDestroyed() throws Exception {
        String context = "(Landroid/content/Context;)";
        for (boolean on : new boolean[] {true, false}) {
            HookEntry entry = load(Targets.ECOVACS, settings("ecovacs_release", on, "matter_lock", "Matter;->lock:Landroid/net/wifi/WifiManager$MulticastLock;",
                    "matter_controller", "Matter;->controller:Ljava/lang/Object;", "matter_initialize", "Matter;->initialize" + context + "V",
                    "matter_create", "Matter;->create" + context + "Ljava/lang/Object;", "matter_destroy", "Matter;->destroy()V"));
            // Called with entry.context so getSystemService finds the WifiManager that creates the
            // lock.
            framework.invoke(Matter.class.getMethod("initialize", Context.class), null, entry.context);
            framework.invoke(Matter.class.getMethod("create", Context.class), null, entry.context);
            assertTrue(Matter.lock.isHeld());
            framework.invoke(Matter.class.getMethod("destroy"), null);
            // After destroy, the lock has been released only when the option is on.
            assertEquals(!on, Matter.lock.isHeld());
            assertEquals(on ? reports(Targets.ECOVACS, "active", "active") : reports(Targets.ECOVACS, "disabled"), HookEntryTest.TestProvider.reports);
        }
    }

    @Test
    public void islandWidgetPreviewIsReducedButKeepsItsSize() throws Exception {
        Resources base = RuntimeEnvironment.getApplication().getResources();
        // loadPreviewImage reads the widget package's resources from this map; the override
        // answers every drawable lookup, whatever its id, with the same 1024 by 512 bitmap.
        ShadowPackageManager.resources.put("com.example.widget", new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override public Drawable getDrawableForDensity(int id, int density, Theme theme) {
                return new BitmapDrawable(this, Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888));
            }
        });
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = "com.example.widget";
        info.previewImage = 0x7f080001;
        PackageInfo widget = new PackageInfo();
        widget.packageName = "com.example.widget";
        widget.applicationInfo = info.providerInfo.applicationInfo;
        // The widget package has to be installed, or the package manager cannot find its
        // resources.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(widget);
        HookEntry entry = load(Targets.ISLAND, settings("island_previews", true));
        Drawable preview = (Drawable) framework.invoke(AppWidgetProviderInfo.class.getDeclaredMethod("loadPreviewImage", Context.class, int.class), info, entry.context, 0);
        assertTrue(!(preview instanceof BitmapDrawable));
        assertEquals(1024, preview.getIntrinsicWidth());
        // The hooked preview is no longer a BitmapDrawable, yet it reports the original 1024 by
        // 512 as its intrinsic size.
        assertEquals(512, preview.getIntrinsicHeight());
        assertEquals(reports(Targets.ISLAND, "active", "active"), HookEntryTest.TestProvider.reports);
    }

    /** Govee Home and Sesame: BLE scans wait for Wi-Fi and start once a Wi-Fi network comes. */
    @Test
    public void bleScansWaitForWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These permissions let the hook and the scanner make their connectivity and Bluetooth
        // calls.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // After clearing, the only network left is the one added next.
        shadowOf(connectivity).clearAllNetworks();
        // A Wi-Fi network without internet, as the callback's request leaves out, counts for nothing.
        Network local = ShadowNetwork.newInstance(2);
        shadowOf(connectivity).addNetwork(local, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(local, capabilities);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Method start = BluetoothLeScanner.class.getMethod("startScan", List.class, ScanSettings.class, ScanCallback.class);
        // Three cases: two targets with their option on, and the second target again with it off.
        String[][] cases = {{Targets.GOVEE, "govee_wifi", "on"}, {Targets.SESAME, "sesame_wifi", "on"}, {Targets.SESAME, "sesame_wifi", "off"}};
        for (String[] target : cases) {
            boolean on = target[2].equals("on");
            load(target[0], settings(target[1], on));
            ScanCallback callback = new ScanCallback() { };
            framework.invoke(start, scanner, List.of(), new ScanSettings.Builder().build(), callback);
            // With the option on, the scan is held back, the callback is not registered and the
            // report is "wifi_paused"; with it off, the scan starts at once and the report is
            // "disabled".
            assertEquals(!on, shadowOf(scanner).getScanCallbacks().contains(callback));
            assertEquals(reports(target[0], on ? "wifi_paused" : "disabled"), HookEntryTest.TestProvider.reports);
            if (!on) continue;
            // A Wi-Fi arrival is faked by calling onAvailable on every registered network
            // callback; the scan starts off the test thread, so this polls up to 100 times at 50
            // ms for the second report.
            for (ConnectivityManager.NetworkCallback wifi : shadowOf(connectivity).getNetworkCallbacks()) wifi.onAvailable(ShadowNetwork.newInstance(1));
            for (int wait = 0; wait < 100 && HookEntryTest.TestProvider.reports.size() < 2; wait++) Thread.sleep(50);
            assertEquals(reports(target[0], "wifi_paused", "wifi_active"), HookEntryTest.TestProvider.reports);
            assertTrue(shadowOf(scanner).getScanCallbacks().contains(callback));
        }
    }

    @Test
    public void wallpaperTrimsGpuMemoryAfterEveryEngineIsHidden() throws Exception {
        Method visibility = WallpaperService.Engine.class.getDeclaredMethod("doVisibilityChanged", boolean.class);
        WallpaperService service = new WallpaperService() {
            @Override public Engine onCreateEngine() { return new Engine(); }
        };
        for (boolean on : new boolean[] {true, false}) {
            load(Targets.WALLPAPER, settings("wallpaper_trim", on));
            WallpaperService.Engine engine = service.onCreateEngine();
            // The engine has no window here, so its own visibility work is skipped.
            ReflectionHelpers.setField(engine, "mDestroyed", true);
            // Hiding the only engine, then five seconds of idle, adds the second "active" report
            // when the option is on.
            framework.invoke(visibility, engine, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(on ? reports(Targets.WALLPAPER, "active", "active") : reports(Targets.WALLPAPER, "disabled"), HookEntryTest.TestProvider.reports);
        }
    }

    /** Galaxy Store: the static registry of banner slots, each holding a preview decoder. */
    public static final class Decoder {
        /**
         * A new decoder starts out playing in state 3; stop moves it to 1 and prepare back to 3,
         * so state shows which of these calls the hook made.
         */
        boolean playing = true;
        int state = 3;
        public void play(boolean play) { playing = play; }
        public int state() { return state; }
        public void stop(boolean reset) { state = 1; }
        public void prepare() { state = 3; }
    }
    public static final class Slot {
        final Decoder decoder = new Decoder();
        public Decoder getPlayer() { return decoder; }
    }
    public static final class Slots {
        /**
         * Static like the registry the hook reads through the store_registry binding; each pass
         * clears it at the end, so the off pass starts empty.
         */
        static final HashMap<Integer, Object> previews = new HashMap<>();
    }

    @Test
    public void galaxyStoreStopsBannerDecodersWhileItsMainScreenIsHidden() throws Exception {
        ShadowApplication.setProcessName(Targets.GALAXY_STORE);
        Method play = Decoder.class.getMethod("play", boolean.class);
        // Both dispatch methods are hidden, hence setAccessible.
        Method stopped = Application.class.getDeclaredMethod("dispatchActivityPostStopped", Activity.class);
        Method started = Application.class.getDeclaredMethod("dispatchActivityPreStarted", Activity.class);
        stopped.setAccessible(true);
        started.setAccessible(true);
        Activity main = Robolectric.buildActivity(GalaxyAppsMainActivity.class).get();
        for (boolean on : new boolean[] {true, false}) {
            Bundle settings = settings(Targets.STORE_BANNER, on, "store_registry", "Slots;->previews:Ljava/util/HashMap;",
                    "store_player", "Slot;->getPlayer()" + SELF + "Decoder;", "store_play", "Decoder;->play(Z)V",
                    "store_state", "Decoder;->state()I", "store_stop", "Decoder;->stop(Z)V", "store_prepare", "Decoder;->prepare()V");
            // The contract is given alongside the option and the bindings.
            settings.putString("contract", "galaxy-store-slot-playback");
            HookEntry entry = load(Targets.GALAXY_STORE, settings);
            Slot slot = new Slot();
            Slots.previews.put(1, slot);
            // Dispatching the stop for the main activity is what hides the main screen.
            stopped.invoke(entry.context, main);
            // While the main screen stays hidden, the banner's play request is dropped.
            assertNull(framework.invoke(play, slot.decoder, true));
            assertEquals(!on, slot.decoder.playing);
            // With the option on, the hook pauses the decoder and stops it, so playing is false
            // and state is 1; with it off, play(true) runs as called and state stays 3.
            assertEquals(on ? 1 : 3, slot.decoder.state());
            assertEquals(on ? reports(Targets.GALAXY_STORE, "active", "active") : reports(Targets.GALAXY_STORE, "disabled"), HookEntryTest.TestProvider.reports);
            // Shown again, a stopped decoder is prepared before it plays.
            started.invoke(entry.context, main);
            framework.invoke(play, slot.decoder, true);
            assertTrue(slot.decoder.playing);
            // State is back at 3 in both passes: with the option on, prepare has run before play;
            // with it off, the decoder was never stopped.
            assertEquals(3, slot.decoder.state());
            Slots.previews.clear();
        }
    }
}
