/*
 * Installs Xposed hooks into one of three host packages, chosen by the process's package name, and
 * frees resources those hosts leave active after a component closes, is destroyed or stops. Fields
 * and methods come from DexKit descriptor strings in the config Bundle and are resolved against
 * the host class loader. Each handle goes into hooks, so a failure partway through install unhooks
 * the earlier ones in reverse order and rethrows. Inside hook bodies, extra work runs through
 * safely, so a failure there is reported and the host call's result still returns; changed is
 * called after a resource is released.
 */
package net.renvezo.appbatterytools

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import org.luckypray.dexkit.wrap.DexField
import org.luckypray.dexkit.wrap.DexMethod

internal class LifecycleHooks(
    private val module: BatteryHookSession,
    private val context: Context,
    private val report: (String, Throwable?, Int?) -> Unit,
    private val changed: () -> Unit,
) {
    private val hooks = mutableListOf<XposedInterface.HookHandle>()

    /**
     * A missing key makes checkNotNull throw IllegalStateException, which install turns into a
     * rollback.
     */
    private fun field(config: Bundle, key: String): Field =
        DexField(checkNotNull(config.getString(key))).getFieldInstance(context.classLoader).apply { isAccessible = true }

    private fun method(config: Bundle, key: String): Method =
        DexMethod(checkNotNull(config.getString(key))).getMethodInstance(context.classLoader).apply { isAccessible = true }

    /**
     * Catches Exception and LinkageError only; other Errors still propagate out of the hook body.
     */
    private inline fun <T> safely(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        report("error", e, null)
        null
    } catch (e: LinkageError) {
        report("error", e, null)
        null
    }

    fun install(config: Bundle) {
        try {
            // An unknown package fails through error() before any hook exists, so the rollback has
            // nothing to undo.
            when (context.packageName) {
                "com.samsung.android.sead" -> cameraWorker(config)
                "com.samsung.android.mcfds" -> continuity(config)
                "app.landrop.landrop_flutter" -> landrop(config)
                else -> error("Unknown lifecycle target")
            }
        } catch (e: Throwable) {
            // Roll back whatever was hooked before the failure.
            hooks.asReversed().forEach { runCatching { it.unhook() } }
            throw e
        }
    }

    private fun cameraWorker(config: Bundle) {
        val workerField = field(config, "sead_executor_field")
        val factoryField = field(config, "sead_factory_field")
        // Reading with a null receiver means the factory field must be static; a value that is not
        // a ThreadFactory fails install.
        val factory = checkNotNull(factoryField.get(null) as? ThreadFactory)
        // Probe that the worker executor can be unwrapped before hooking.
        val executor = Executors.newSingleThreadExecutor(factory)
        try {
            if (IdleCameraWorker.unwrap(executor) == null) error("Camera executor access unavailable")
        } finally {
            executor.shutdown()
        }
        hooks += module.hook(method(config, "sead_closed"))
            .intercept { chain ->
                val result = chain.proceed()
                safely {
                    val endpoint = chain.args[0]
                    // The isInstance check keeps workerField.get from throwing
                    // IllegalArgumentException on arguments of another class.
                    if (workerField.declaringClass.isInstance(endpoint) &&
                        IdleCameraWorker.retire(workerField.get(endpoint), factory)
                    ) changed()
                }
                result
            }
    }

    private fun landrop(config: Bundle) {
        val lockField = field(config, "landrop_lock_field")
        val delegateField = field(config, "landrop_delegate_field")
        val engineField = field(config, "landrop_engine_field")
        val jniField = field(config, "landrop_jni_field")
        val ownerPolicy = method(config, "landrop_owner_policy")
        val attachedMethod = method(config, "landrop_attached")
        hooks += module.hook(method(config, "landrop_destroy")).intercept { chain ->
            val endpoint = chain.thisObject
            if (!lockField.declaringClass.isInstance(endpoint)) return@intercept chain.proceed()
            // The state is captured before destroy runs, so the check afterwards can tell whether
            // the field still holds this same lock.
            val guard = safely {
                val owns = ownerPolicy.invoke(endpoint) as? Boolean
                val lock = lockField.get(endpoint) as? WifiManager.MulticastLock
                if (owns == true && lock != null) {
                    Triple(
                        owns,
                        lock,
                        delegateField.get(endpoint)?.let { engineField.get(it)?.let(jniField::get) }
                    )
                } else null
            }
            val result = chain.proceed()
            guard?.let { (owns, lock, jni) ->
                safely {
                    // attached is null when there is no jni object or the call does not return a
                    // Boolean; mayRelease decides what null means.
                    val attached = jni?.let { attachedMethod.invoke(it) } as? Boolean
                    if (EngineShutdownPolicy.mayRelease(
                            owns,
                            true,
                            attached,
                            lockField.get(endpoint) === lock
                        )
                    ) {
                        // changed fires only when a held lock is actually released.
                        if (lock.isHeld) {
                            lock.release()
                            changed()
                        }
                        // The field is cleared only while it still points at the captured lock, so
                        // a lock stored there by another call is kept.
                        if (lockField.get(endpoint) === lock) lockField.set(endpoint, null)
                    }
                }
            }
            result
        }
    }

    private fun continuity(config: Bundle) {
        val scannerField = field(config, "continuity_scanner_field")
        val callbacksField = field(config, "continuity_callbacks_field")
        // A batch is active only on the thread that is inside continuity_stop, so stopScan calls
        // on other threads are never diverted.
        val active = ThreadLocal<ScopedStopBatch<BluetoothLeScanner, ScanCallback>>()
        val stopScan = BluetoothLeScanner::class.java.getDeclaredMethod(
            "stopScan", ScanCallback::class.java
        )
        hooks += module.hook(stopScan).intercept { chain ->
            val batch = active.get() ?: return@intercept chain.proceed()
            batch.attempt(chain.thisObject as? BluetoothLeScanner, chain.args[0] as? ScanCallback) {
                chain.proceed()
            }
        }
        hooks += module.hook(method(config, "continuity_stop")).intercept { chain ->
            val batch = safely {
                val scanner = scannerField.get(chain.thisObject) as? BluetoothLeScanner
                val callbacks = callbacksField.get(chain.thisObject) as? Collection<*>
                // More than 256 callbacks, or any element that is not a ScanCallback, means no
                // batch, and the original stop runs unobserved.
                if (scanner == null || callbacks == null || callbacks.size > 256 ||
                    callbacks.any { it !is ScanCallback }
                ) null
                else ScopedStopBatch(scanner, callbacks.filterIsInstance<ScanCallback>())
            }
            if (batch == null) {
                chain.proceed()
            } else {
                // The outer batch is saved and restored so nested stop calls keep their own batch;
                // remove() leaves no stale reference in the ThreadLocal.
                val outer = active.get()
                active.set(batch)
                try {
                    chain.proceed()
                } finally {
                    if (outer == null) active.remove() else active.set(outer)
                    // Failures take precedence: a partial cleanup is reported instead of calling
                    // changed.
                    when {
                        batch.failures > 0 -> report("cleanup_partial", batch.firstFailure, null)
                        batch.requested > 0 -> changed()
                    }
                }
            }
        }
    }
}
