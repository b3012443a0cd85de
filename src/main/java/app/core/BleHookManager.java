/*
 * Installs Xposed hooks on BluetoothLeScanner scan start and stop and on scan-callback
 * onScanFailed methods. It also keeps a lock-guarded set of non-VPN Wi-Fi networks, fed by a
 * ConnectivityManager callback. The constructor only builds state. start() registers the network
 * callback, snapshots the current Wi-Fi networks, registers a Bluetooth state receiver and
 * installs the hooks and listener entries; if any step fails, it rolls back before rethrowing.
 * Each real change to the network set queues a task on a single-thread executor, so those tasks
 * run in order on that worker thread.
 */
package app.core;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hooks BLE scan start and stop calls and tracks which Wi-Fi networks are available.
 */
public final class BleHookManager {
    public final HookFramework hookRegistry;
    public final Context context;
    /**
     * Guards wifiNetworks, and the wifiActive write in start(), against network callbacks that
     * arrive on mainHandler.
     */
    public final Object lock;
    public final Cache cache;
    /**
     * Hook handles kept in installation order; the failure path of start() unhooks them from last
     * to first.
     */
    public final ArrayList hooks;
    /**
     * onScanFailed methods already hooked by hookOnScanFailed, capped at 32, so each distinct
     * method is hooked once.
     */
    public final LinkedHashSet failedMethods;
    public final ThreadLocal threadState;
    public final HookErrorHandler logger;
    public final Handler mainHandler;
    public final ConnectivityManager connectivityManager;
    public final BluetoothManager bluetoothManager;
    /**
     * Networks currently reported as non-VPN Wi-Fi; as a set, a repeated report of the same
     * network counts as no change.
     */
    public final LinkedHashSet wifiNetworks;
    public final ThreadPoolExecutor executor;
    public final NetworkCallbackHandler networkCallback;
    public final StateChangeReceiver stateReceiver;
    /**
     * started becomes true only after start() completes every step; released is set when start()
     * fails and makes onNetworkChanged ignore further callbacks.
     */
    public volatile boolean started;
    public volatile boolean released;
    /**
     * Stays true until start() replaces it with whether its snapshot found any Wi-Fi network.
     */
    public boolean wifiActive;

    public BleHookManager(HookFramework hookRegistry, Context context, HookErrorHandler logger) {
        this.hookRegistry = hookRegistry;
        this.context = context;
        this.logger = logger;
        this.lock = new Object();
        Cache newCache = new Cache();
        newCache.entries = new LinkedHashMap();
        this.cache = newCache;
        this.hooks = new ArrayList();
        this.failedMethods = new LinkedHashSet();
        this.threadState = new ThreadLocal();
        Looper looper = Looper.getMainLooper();
        this.mainHandler = new Handler(looper);
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
        this.bluetoothManager = context.getSystemService(BluetoothManager.class);
        this.wifiActive = true;
        this.wifiNetworks = new LinkedHashSet();
        // One worker and an unbounded FIFO queue run tasks one at a time in submission order;
        // because core timeout is allowed, the thread exits after 1000 ms idle and a new one is
        // made for the next task.
        LinkedBlockingQueue poolQueue = new LinkedBlockingQueue();
        NamedThreadFactory poolFactory = new NamedThreadFactory();
        poolFactory.name = "BatteryBleTransition";
        poolFactory.daemon = false;
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(1, 1,
                1000L, TimeUnit.MILLISECONDS, poolQueue, poolFactory);
        poolExecutor.allowCoreThreadTimeOut(true);
        this.executor = poolExecutor;
        this.networkCallback = new NetworkCallbackHandler(this);
        this.stateReceiver = new StateChangeReceiver(this, (byte) 1);
    }

    /**
     * Both scan and connect permissions must be granted (0 is PERMISSION_GRANTED), then the
     * adapter must exist and be switched on; otherwise the result is false.
     */
    public final boolean isBluetoothReady() {
        if (this.context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != 0 ||
                this.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
            return false;
        }
        BluetoothAdapter adapter = this.bluetoothManager.getAdapter();
        if (adapter == null) return false;
        return adapter.isEnabled();
    }

    public final void start() throws NoSuchMethodException {
        // These flags record what was registered, so the failure path unregisters only those.
        boolean networkRegistered = false;
        boolean receiverRegistered = false;
        try {
            // Fails before anything is registered, since neither the callback nor the snapshot can
            // work without network-state access.
            if (this.context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
                throw new IllegalStateException("Host lacks network-state permission");
            }
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.clearCapabilities();
            // Transport 1 is Wi-Fi and capability 15 is NOT_VPN, so the callback hears only
            // non-VPN Wi-Fi networks.
            builder.addTransportType(1);
            builder.addCapability(15);
            NetworkRequest request = builder.build();
            // The callback is registered before the snapshot, so a network that appears in between
            // is still reported; the set absorbs any duplicate.
            this.connectivityManager.registerNetworkCallback(request, this.networkCallback, this.mainHandler);
            networkRegistered = true;

            synchronized (lock) {
                LinkedHashSet bucket = this.wifiNetworks;
                ConnectivityManager manager = this.connectivityManager;
                Network[] rawNetworks = manager.getAllNetworks();
                Collection accumulator = new LinkedHashSet();
                for (Network network : rawNetworks) {
                    NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                    // Same filter as the request, Wi-Fi transport 1 without VPN transport 4; a
                    // network whose capabilities come back null is skipped.
                    if (caps != null && caps.hasTransport(1) && !caps.hasTransport(4)) {
                        accumulator.add(network);
                    }
                }
                bucket.addAll(accumulator);
                // For example, two Wi-Fi networks give true and none gives false, which is logged
                // below as wifi_active or wifi_paused.
                this.wifiActive = !this.wifiNetworks.isEmpty();
            }

            this.context.registerReceiver(this.stateReceiver,
                    new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), 2);
            receiverRegistered = true;

            // Two overload families are hooked, one taking a ScanCallback and one taking a
            // PendingIntent, so four handles are added in all.
            List scanOverloads = FixedSizeLists.asList(new Class[]{ScanCallback.class, PendingIntent.class});
            for (Object rawOverload : scanOverloads) {
                Class overload = (Class)rawOverload;
                Class startScanSignature = BluetoothLeScanner.class;
                Class[] startScanParams = {List.class, ScanSettings.class, overload};
                // If the platform lacks an overload, getDeclaredMethod throws
                // NoSuchMethodException, which the catch below handles by rolling back.
                Method startScan = startScanSignature.getDeclaredMethod("startScan", startScanParams);
                Method stopScan = BluetoothLeScanner.class.getDeclaredMethod("stopScan", new Class[]{overload});

                ArrayList collection = this.hooks;
                HandleFactoryBuilder startBuilder = this.hookRegistry.hook(startScan);
                ScanHooker startHooker = new ScanHooker((byte) 0);
                startHooker.owner = this;
                startHooker.callbackType = overload;
                startHooker.startScan = startScan;
                startHooker.stopScan = stopScan;
                collection.add(startBuilder.hook2(startHooker));

                ArrayList collection2 = this.hooks;
                HandleFactoryBuilder stopBuilder = this.hookRegistry.hook(stopScan);
                ScanCallbackHook stopHooker = new ScanCallbackHook((byte) 0);
                stopHooker.owner = this;
                collection2.add(stopBuilder.hook2(stopHooker));
            }

            // Variants 0 and 1 of the same entry type go to the registry's primary and secondary
            // listener lists.
            HookEntry2 primaryEntry = new HookEntry2((byte) 0);
            primaryEntry.owner = this;
            hookRegistry.primaryListeners.add(primaryEntry);
            HookEntry2 secondaryEntry = new HookEntry2((byte) 1);
            secondaryEntry.owner = this;
            hookRegistry.secondaryListeners.add(secondaryEntry);

            // Set only after every hook and listener entry is in place.
            this.started = true;

            this.logger.log(this.wifiActive ? "wifi_active" : "wifi_paused", null, null);
        } catch (Throwable error) {
            // Marked released first, so network callbacks that arrive during rollback are ignored.
            this.released = true;
            this.started = false;
            // Undo the hooks in reverse order of installation
            ListIterator iterator = new ReverseListView(this.hooks).listIterator(0);
            while (true) {
                ReverseListViewIterator reversed = (ReverseListViewIterator) iterator;
                if (!reversed.delegate.hasPrevious()) {
                    break;
                }
                XposedInterface.HookHandle handle = (XposedInterface.HookHandle) reversed.delegate.previous();
                try {
                    // A failed unhook is swallowed so the remaining handles and registrations are
                    // still undone.
                    handle.unhook();
                } catch (Throwable ignored) {
                    CompatHelper.toFailure(ignored);
                }
            }
            if (networkRegistered) {
                try {
                    this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
                } catch (Throwable ignored) {
                    CompatHelper.toFailure(ignored);
                }
            }
            if (receiverRegistered) {
                try {
                    this.context.unregisterReceiver(this.stateReceiver);
                } catch (Throwable ignored) {
                    CompatHelper.toFailure(ignored);
                }
            }
            // shutdownNow drops queued tasks and interrupts a running one; later execute calls are
            // rejected.
            this.executor.shutdownNow();
            // The original failure is rethrown only after cleanup.
            throw error;
        }
    }

    /**
     * Ignored once released. Only a real change schedules work: adding a network already in the
     * set, or removing one that is absent, returns early.
     */
    public final void onNetworkChanged(Network network, boolean available) {
        if (this.released) return;
        boolean changed;
        synchronized (lock) {
            if (available) {
                changed = this.wifiNetworks.add(network);
            } else {
                changed = this.wifiNetworks.remove(network);
            }
        }
        if (!changed) return;
        // The work is queued on the executor instead of run here, which keeps transitions ordered
        // and off the caller's thread.
        try {
            ThreadPoolExecutor pool = this.executor;
            InitTask task = new InitTask((byte) 1);
            task.owner = this;
            pool.execute(task);
        } catch (RejectedExecutionException error) {
            if (!this.released) {
                this.logger.log("error", error, null);
            }
        }
    }

    /**
     * Returns whether the callback's onScanFailed(int) is hooked afterwards. getMethod also finds
     * inherited public methods, so subclasses that share one implementation resolve to the same
     * Method and are hooked once.
     */
    public final boolean hookOnScanFailed(ScanCallback callback) {
        Class callbackClass = callback.getClass();
        Method hookMethod;
        try {
            hookMethod = callbackClass.getMethod("onScanFailed",
                    new Class[]{Integer.TYPE});
        } catch (Exception error) {
            this.logger.log("error", error, null);
            return false;
        }
        if (this.failedMethods.contains(hookMethod)) {
            return true;
        }
        // At most 32 distinct methods are tracked, so a 33rd new method is refused with false.
        if (this.failedMethods.size() >= 32) {
            return false;
        }
        // The method is recorded before hooking and removed again on failure, so a later call can
        // retry it.
        this.failedMethods.add(hookMethod);
        try {
            ArrayList collection = this.hooks;
            HandleFactoryBuilder builder = this.hookRegistry.hook(hookMethod);
            ScanCallbackHook entry = new ScanCallbackHook((byte) 1);
            entry.owner = this;
            collection.add(builder.hook2(entry));
            return true;
        } catch (Exception error) {
            this.failedMethods.remove(hookMethod);
            this.logger.log("error", error, null);
            return false;
        } catch (LinkageError error) {
            this.failedMethods.remove(hookMethod);
            this.logger.log("error", error, null);
            return false;
        }
    }
}
