/*
 * Intercepts BluetoothLeScanner startScan and stopScan in both their ScanCallback and
 * PendingIntent forms, records each app scan in a registry keyed by its callback or intent, and
 * holds new scans back while no Wi-Fi network is known. A network callback on the main looper
 * updates a set of Wi-Fi networks. Each change queues refresh on a serial executor, which replays
 * recorded starts or issues stops when the connected state flips. Registry and state access shares
 * one lock. Hooks act only after install completes, and retirement shuts the executor down and
 * unregisters the listeners.
 */
package net.renvezo.appbatterytools

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.concurrent.RejectedExecutionException

// BLE scans are paused while no Wi-Fi network is connected and resumed when one is.
internal class BleWifiHooks(
    private val module: BatteryHookSession,
    private val context: Context,
    private val report: (String, Throwable?, Int?) -> Unit,
) {
    /**
     * Guards registry, wifiNetworks, connected and callbacks; hook bodies and each refresh step
     * take it.
     */
    private val lock = Any()
    private val registry = ScanRegistry<Key, Request>()
    private val handles = mutableListOf<XposedInterface.HookHandle>()
    private val callbacks = linkedSetOf<Method>()
    /**
     * Set only while platform runs a replayed call, so the hooks let this module's own start and
     * stop calls through unchanged.
     */
    private val internal = ThreadLocal<Boolean>()
    @Volatile private var disposed = false
    /**
     * False until install finishes and again after retirement; while false, the hooks proceed
     * without recording anything.
     */
    @Volatile private var operational = false
    private val main = Handler(Looper.getMainLooper())
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val bluetooth = context.getSystemService(BluetoothManager::class.java)
    /**
     * Starts true and is reset from the initial network lookup in install; refresh compares
     * against it to detect a flip.
     */
    private var connected = true
    private val wifiNetworks = linkedSetOf<Network>()
    private val transitions = BackgroundExecutors.serial("BatteryBleTransition", idleMillis = 1000L)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = networkChanged(network, true)
        override fun onLost(network: Network) = networkChanged(network, false)
    }

    private val bluetoothReset = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    // Bluetooth going off empties the registry, so later Wi-Fi flips neither
                    // replay nor stop those earlier scans.
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> synchronized(lock) { registry.clear() }
                }
            }
        }
    }

    private fun networkChanged(network: Network, available: Boolean) {
        if (disposed) return
        val changed = synchronized(lock) {
            // changed is false for a duplicate onAvailable or an onLost of an unknown network, so
            // no refresh is queued.
            if (available) wifiNetworks.add(network) else wifiNetworks.remove(network)
        }
        if (changed) {
            // Refresh off the callback thread; the serial lane keeps callback order.
            try {
                transitions.execute { if (!disposed) refresh() }
            } catch (error: RejectedExecutionException) {
                if (!disposed) report("error", error, null)
            }
        }
    }

    /**
     * Seeds the set at install: a network counts when it has Wi-Fi transport, internet capability
     * (as the callback's request asks) and no VPN transport.
     */
    private fun initialWifiNetworks(): Set<Network> =
        connectivity.allNetworks.filter { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.toSet()

    /**
     * Needs both runtime permissions and an enabled adapter; when false, the start hook leaves
     * calls alone and refresh clears the registry.
     */
    private fun allowed(): Boolean =
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED &&
            bluetooth.adapter?.isEnabled == true

    /**
     * Marks the current thread only for the duration of block; removing the mark in finally keeps
     * a throwing call from leaving it set.
     */
    private inline fun <T> platform(block: () -> T): T {
        internal.set(true)
        try {
            return block()
        } finally {
            internal.remove()
        }
    }

    private fun refresh() {
        try {
            var operations: List<Pair<Key, Request>>
            var online: Boolean
            synchronized(lock) {
                val nextConnected = wifiNetworks.isNotEmpty()
                // No flip means no work. For example, a second Wi-Fi network joining while one is
                // already up changes the set but not connected.
                if (nextConnected == connected) return
                connected = nextConnected
                online = nextConnected
                // Without permissions or adapter, recorded scans are dropped rather than replayed
                // or stopped.
                operations = allowed().let { ready ->
                    if (!ready) {
                        registry.clear()
                        emptyList()
                    } else registry.transition(nextConnected)
                }
            }
            // The lock is taken separately for each operation, so hook calls can run between
            // operations.
            operations.forEach { (token, request) ->
                synchronized(lock) {
                    // Skip operations made stale by a newer transition or registration.
                    if (connected != online || !registry.isCurrent(token, request, online)) return@synchronized
                    try {
                        if (online) {
                            val result = platform { request.method(request.scanner, *request.arguments) }
                            // A nonzero Int from a PendingIntent start is a failure code, so the
                            // entry is dropped.
                            if (result is Int && result != 0) registry.remove(token)
                        } else {
                            // The entry is not removed here, so it stays recorded after the real
                            // scan is stopped.
                            platform { request.stop(request.scanner, token.token) }
                        }
                    } catch (error: Exception) {
                        registry.remove(token)
                        report("error", error, null)
                    }
                }
            }
            report(if (online) "wifi_active" else "wifi_paused", null, null)
        } catch (error: Exception) {
            report("error", error, null)
        }
    }

    @Throws(NoSuchMethodException::class)
    fun install() {
        var networkCallbackRegistered = false
        var bluetoothRegistered = false
        try {
            // Checked first because registering the network callback needs this permission.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) throw IllegalStateException("Host lacks network-state permission")
            // The request asks for Wi-Fi networks with internet capability, and callbacks arrive
            // on the main looper.
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder()
                    .clearCapabilities()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                networkCallback,
                main,
            )
            networkCallbackRegistered = true
            // Seeded after registering so a network appearing between the two steps is not missed;
            // the set absorbs overlaps.
            synchronized(lock) {
                wifiNetworks += initialWifiNetworks()
                connected = wifiNetworks.isNotEmpty()
            }
            context.registerReceiver(bluetoothReset, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED)
            bluetoothRegistered = true

            // getDeclaredMethod throws NoSuchMethodException if an overload is absent, which the
            // catch below rolls back.
            listOf(ScanCallback::class.java, PendingIntent::class.java).forEach { callbackType ->
                val start = BluetoothLeScanner::class.java.getDeclaredMethod(
                    "startScan",
                    List::class.java,
                    ScanSettings::class.java,
                    callbackType,
                )
                val stop = BluetoothLeScanner::class.java.getDeclaredMethod("stopScan", callbackType)
                // Calls proceed unmanaged before install completes, during replays from refresh,
                // when settings are not ScanSettings (null allowed only for PendingIntent), when
                // the callback is null, or when permissions are missing.
                handles += module.hook(start).intercept { chain ->
                    if (!operational || internal.get() == true ||
                        (chain.args[1] !is ScanSettings &&
                            !(callbackType == PendingIntent::class.java && chain.args[1] == null)) ||
                        chain.args[2] == null || !allowed()
                    ) return@intercept chain.proceed()
                    synchronized(lock) {
                    val token = Key(chain.args[2]!!)
                    // On a duplicate start, a ScanCallback gets ALREADY_STARTED posted on main, a
                    // PendingIntent gets 0, and the original record stays.
                    if (registry.contains(token)) {
                        if (chain.args[2] is ScanCallback) main.post { (chain.args[2] as ScanCallback).onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED) }
                        return@intercept if (chain.args[2] is PendingIntent) 0 else null
                    }
                    // Refused when the registry reports it is full or the callback's failure
                    // method can't be hooked; callbacks learn by a posted failure, intents by the
                    // return code.
                    if (!registry.canAdd() || chain.args[2] is ScanCallback && !watchFailures(chain.args[2] as ScanCallback)) {
                        if (chain.args[2] is ScanCallback) main.post { (chain.args[2] as ScanCallback).onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) }
                        return@intercept if (chain.args[2] is PendingIntent) ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED else null
                    }
                    // Arguments and the filter list are copied, so later changes by the caller
                    // don't alter what refresh replays.
                    val arguments = chain.args.toTypedArray()
                    (arguments[0] as? List<*>)?.let { arguments[0] = ArrayList(it) }
                    val record = Request(chain.thisObject as BluetoothLeScanner, start, arguments, stop)
                    registry.add(token, record, connected)
                    // While offline the scan is only recorded, and the caller sees success (0 or
                    // null).
                    if (!connected) return@intercept if (chain.args[2] is PendingIntent) 0 else null
                    try {
                        // A nonzero result code or an exception from the real start drops the
                        // record so it is never replayed.
                        chain.proceed().also { result -> if (result is Int && result != 0) registry.remove(token) }
                    } catch (error: Throwable) {
                        registry.remove(token)
                        throw error
                    }
                    }
                }
                handles += module.hook(stop).intercept { chain ->
                    if (!operational || internal.get() == true || chain.args[0] == null) return@intercept chain.proceed()
                    synchronized(lock) {
                        // Removing before proceed keeps refresh from replaying a scan the app has
                        // stopped.
                        registry.remove(Key(chain.args[0]!!))
                        chain.proceed()
                    }
                }
            }
            // Retirement is allowed only when no scan is recorded and the transition executor is
            // idle with an empty queue.
            module.beforeRetirement {
                synchronized(lock) {
                    registry.size == 0 &&
                        transitions.activeCount == 0 &&
                        transitions.queue.isEmpty()
                }
            }
            module.onRetire {
                disposed = true
                operational = false
                transitions.shutdownNow()
                runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
                runCatching { context.unregisterReceiver(bluetoothReset) }
            }
            // Set last so hooks manage scans only once every hook and listener is in place.
            operational = true
            report(if (connected) "wifi_active" else "wifi_paused", null, null)
        } catch (error: Throwable) {
            // On failure, hooks are removed in reverse, listeners are unregistered only if they
            // were registered, the executor is stopped and the error is rethrown.
            disposed = true
            operational = false
            handles.asReversed().forEach { runCatching { it.unhook() } }
            if (networkCallbackRegistered) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
            if (bluetoothRegistered) runCatching { context.unregisterReceiver(bluetoothReset) }
            transitions.shutdownNow()
            throw error
        }
    }

    /**
     * Hooks onScanFailed once per distinct Method, up to 32 of them; returns false when it can't,
     * and the start is then refused.
     */
    private fun watchFailures(token: ScanCallback): Boolean {
        val method = try {
            token.javaClass.getMethod("onScanFailed", Int::class.javaPrimitiveType)
        } catch (error: Exception) {
            report("error", error, null)
            return false
        }
        if (method in callbacks) return true
        if (callbacks.size >= 32) return false
        callbacks += method
        try {
            handles += module.hook(method).intercept { chain ->
                synchronized(lock) {
                    // Any failure except ALREADY_STARTED drops that callback's record, because the
                    // start hook itself posts ALREADY_STARTED for duplicates whose original must
                    // stay.
                    if (chain.args[0] != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        if (chain.thisObject != null) registry.remove(Key(chain.thisObject!!))
                    }
                }
                chain.proceed()
            }
            return true
        } catch (error: Exception) {
            // Rolled back so a later start using this callback class can try the hook again.
            callbacks -= method
            report("error", error, null)
        } catch (error: LinkageError) {
            callbacks -= method
            report("error", error, null)
        }
        return false
    }

    private class Key(val token: Any) {
        /**
         * PendingIntents match by equals, so an equal intent passed to stopScan finds the entry;
         * other tokens match by identity, ignoring any equals override.
         */
        override fun hashCode(): Int = if (token is PendingIntent) token.hashCode() else System.identityHashCode(token)
        override fun equals(other: Any?): Boolean =
            other is Key && if (token is PendingIntent) token == other.token else token === other.token
    }

    /**
     * Holds what is needed to replay a start or issue a stop on the same scanner later.
     */
    private data class Request(
        val scanner: BluetoothLeScanner,
        val method: Method,
        val arguments: Array<Any?>,
        val stop: Method,
    )
}
