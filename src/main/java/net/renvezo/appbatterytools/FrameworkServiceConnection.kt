/*
 * Registers one libxposed service listener per loaded object and logs framework events under the
 * app's package name. On bind, metadata logging is handed to a lazily created serial worker; on
 * death, a disconnect line is logged straight from the callback.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.util.Log
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.atomic.AtomicBoolean

/** Logs metadata of the bound Xposed framework service and retains no framework object. */
object FrameworkServiceConnection {
    /**
     * compareAndSet lets only the first caller past, so repeated or concurrent register calls add
     * one listener.
     */
    private val registered = AtomicBoolean()
    /**
     * Created only when the first bind arrives.
     */
    private val worker by lazy { BackgroundExecutors.serial("XposedServiceMetadata", true, 1000L) }

    fun register(context: Context) {
        if (!registered.compareAndSet(false, true)) return
        XposedServiceHelper.registerListener(listener(context.packageName))
    }

    /** The listener that ModuleApplication installs for the app's own package. */
    fun listener(packageName: String): XposedServiceHelper.OnServiceListener =
        object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(service: XposedService) {
                // Metadata is read on the worker, off the thread that delivers the bind callback.
                worker.execute {
                    try {
                        Log.i(
                            TAG,
                            "CONNECTED $packageName api=${service.apiVersion} framework=${service.frameworkName} " +
                                "version=${service.frameworkVersionCode}",
                        )
                    } catch (error: RuntimeException) {
                        // A RuntimeException from any property read only logs a warning; the
                        // listener stays registered.
                        Log.w(TAG, "METADATA_UNAVAILABLE $packageName", error)
                    }
                }
            }

            override fun onServiceDied(service: XposedService) {
                Log.w(TAG, "DISCONNECTED $packageName")
            }
        }

    private const val TAG = "OneUIModsBinder"
}
