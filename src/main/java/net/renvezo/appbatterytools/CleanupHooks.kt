/*
 * Installs Xposed hooks in one of several target apps, chosen by package name, that release
 * leftover multicast locks and timers or suppress one call. Method and field targets arrive as
 * DexKit descriptors in a config Bundle and are resolved through the app's class loader. Every
 * hook handle is collected, so a failure during install can undo the hooks installed before it.
 * ThreadLocal frames carry state from an outer hooked call into WifiManager hooks that run on the
 * same thread. The changed callback fires whenever a resource is actually released or a call is
 * suppressed.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Field
import java.lang.reflect.Method

import org.luckypray.dexkit.wrap.DexField
import org.luckypray.dexkit.wrap.DexMethod

internal class CleanupHooks(
    private val module: BatteryHookSession,
    private val context: Context,
    private val report: (String, Throwable, Int?) -> Unit,
    private val changed: () -> Unit
) {
    /**
     * Kept in install order, so install can unhook them in reverse if a later step throws.
     */
    private val handles = mutableListOf<XposedInterface.HookHandle>()

    /**
     * A missing key fails in checkNotNull with IllegalStateException, which install answers by
     * removing the hooks installed so far.
     */
    private fun method(config: Bundle, key: String): Method =
        DexMethod(checkNotNull(config.getString(key))).getMethodInstance(context.classLoader)
            .apply { isAccessible = true }

    private fun field(config: Bundle, key: String): Field =
        DexField(checkNotNull(config.getString(key))).getFieldInstance(context.classLoader)
            .apply { isAccessible = true }

    // Reports cleanup failures instead of letting them break the hooked call.
    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            report("error", e, null)
        } catch (e: LinkageError) {
            report("error", e, null)
        }
    }

    fun install(config: Bundle) {
        try {
            // An unknown package throws through error(), so install either hooks fully or leaves
            // no hook behind.
            when (context.packageName) {
                "wni.WeathernewsTouch.jp" -> weather(config)
                "com.adamrocker.android.input.simeji" ->
                    handles += module.hook(method(config, "simeji_schedule")).intercept {
                        changed()
                        null
                    }
                "com.tplink.iot" -> tapo(config)
                "com.samsung.android.oneconnect" -> smartThings(config)
                else -> error("Unknown cleanup target")
            }
        } catch (error: Throwable) {
            // runCatching keeps one failing unhook from stopping the rest, and the original error
            // is rethrown afterwards.
            for (handle in handles.asReversed()) runCatching { handle.unhook() }
            throw error
        }
    }

    private fun weather(config: Bundle) {
        val cleanup = OwnedTimerCleanup(field(config, "weather_timer_field"))
        // The cleanup check runs before the original stop method, and a failure in it is only
        // reported, so stop still proceeds.
        handles += module.hook(method(config, "weather_stop")).intercept { chain ->
            safely { if (cleanup.beforeStop(chain.thisObject)) changed() }
            chain.proceed()
        }
    }

    private class SmartFrame(
        val owner: Any,
        val emitter: Any,
        val ticket: ResourceHandoffs.Ticket<WifiManager.MulticastLock>,
    )

    private fun smartThings(config: Bundle) {
        val lock = field(config, "smart_lock")
        /**
         * One field descriptor per line. Each field is read from the subscribing object, and only
         * values of the lock field's declaring class count as owners.
         */
        val owners =
            checkNotNull(config.getString("smart_owner_fields")).lines().map {
                DexField(it).getFieldInstance(context.classLoader).apply { isAccessible = true }
            }
        val handoffs = ResourceHandoffs<WifiManager.MulticastLock>()
        val current = ThreadLocal<SmartFrame>()
        handles += module.hook(
            WifiManager::class.java.getDeclaredMethod(
                "createMulticastLock",
                String::class.java
            )
        ).intercept { chain ->
            val result = chain.proceed()
            val frame = current.get()
            // A lock is recorded against the active subscription's ticket only if it is created on
            // this thread during that subscription and tagged with the lock owner's class name.
            if (frame != null && chain.args[0] == lock.declaringClass.name && result is WifiManager.MulticastLock) handoffs.created(
                frame.ticket,
                result
            )
            result
        }
        handles += module.hook(method(config, "smart_cancellable")).intercept { chain ->
            val frame = current.get()?.takeIf { it.emitter === chain.thisObject }
            val acquiredLock = frame?.let { lock.get(it.owner) as? WifiManager.MulticastLock }
            val result = chain.proceed()
            if (frame != null && chain.args[0] != null) handoffs.accepted(
                frame.ticket,
                acquiredLock
            )
            result
        }
        // Tracks locks created during a subscription and releases those left behind afterwards.
        handles += module.hook(method(config, "smart_subscribe")).intercept { chain ->
            val subscriber = chain.thisObject ?: return@intercept chain.proceed()
            val lockOwners =
                owners.mapNotNull { it.get(subscriber) }.filter { lock.declaringClass.isInstance(it) }
            // An owner is chosen only when every matching field holds the same object; no match or
            // two different owners leaves the call untouched.
            val owner = lockOwners.firstOrNull()
                ?.takeIf { lockOwners.all { value -> value === it } }
                ?: return@intercept chain.proceed()
            val emitter = chain.args[0] ?: return@intercept chain.proceed()
            // The outer frame is saved and restored in finally, so nested subscriptions on one
            // thread keep their own frames.
            val previous = current.get()
            val frame = SmartFrame(owner, emitter, handoffs.begin(owner))
            current.set(frame)
            try {
                chain.proceed()
            } finally {
                current.set(previous)
                safely {
                    // Each lock handed to the lambda is released if still held, and cleared from
                    // the owner only while it is still the stored lock. Each Throwable that finish
                    // returns is reported.
                    for (failure in handoffs.finish(frame.ticket) { resource ->
                        if (resource.isHeld) {
                            resource.release(); changed()
                        }
                        if (lock.get(owner) === resource) lock.set(owner, null)
                    }) report("error", failure, null)
                }
            }
        }
    }

    private fun tapo(config: Bundle) {
        val lock = field(config, "tapo_lock")
        val callbacks = field(config, "tapo_callbacks")
        // The acquire hook records locks only while this holds a value, that is, during tapo_start
        // on the same thread.
        val locks = ThreadLocal<AcquiredReferences<WifiManager.MulticastLock>>()
        handles += module.hook(WifiManager.MulticastLock::class.java.getDeclaredMethod("acquire"))
            .intercept { chain ->
                val value = chain.proceed()
                (chain.thisObject as? WifiManager.MulticastLock)
                    ?.let { locks.get()?.acquired(it) }
                value
            }
        handles += module.hook(method(config, "tapo_start")).intercept { chain ->
            val cameras = chain.thisObject ?: return@intercept chain.proceed()
            val current = lock.get(cameras) as? WifiManager.MulticastLock
                ?: return@intercept chain.proceed()
            // The second argument must be a Long camera id; otherwise the call runs without
            // tracking.
            val cameraId = chain.args[1] as? Long ?: return@intercept chain.proceed()
            val previous = locks.get()
            val references = AcquiredReferences<WifiManager.MulticastLock>(current)
            locks.set(references)
            val result = try {
                chain.proceed()
            } catch (failure: Throwable) {
                // The previous value is restored before cleanup, so releases made during rollback
                // are not recorded.
                locks.set(previous)
                safely {
                    val belongs =
                        (callbacks.get(cameras) as? Map<Long, *>)?.containsKey(cameraId) ?: true
                    // On failure, rollback is passed false, and the original exception is rethrown
                    // after cleanup.
                    references.rollback(false, belongs) {
                        if (it.isHeld) {
                            it.release(); changed()
                        }
                    }
                }
                throw failure
            }
            locks.set(previous)
            safely {
                val belongs =
                    (callbacks.get(cameras) as? Map<Long, *>)?.containsKey(cameraId) ?: true
                // On success, rollback is passed true along with the same belongs test.
                references.rollback(true, belongs) {
                    if (it.isHeld) {
                        it.release(); changed()
                    }
                }
            }
            result
        }
    }
}
