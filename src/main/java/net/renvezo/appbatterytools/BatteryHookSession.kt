/*
 * Gates framework hook callbacks behind one retirement switch: each intercepted call runs its
 * callback under a read lock, and tryRetire takes the write lock, checks readiness, saves and
 * marks the session retired, after which hooked methods simply proceed.
 */
package net.renvezo.appbatterytools

import android.util.Log
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

internal class BatteryHookSession(private val framework: XposedInterface) {
    /**
     * Volatile so the unlocked first check sees retirement.
     */
    @Volatile private var retired = false
    private val active = ReentrantReadWriteLock()
    private val readiness = mutableListOf<() -> Boolean>()
    private val cleanup = mutableListOf<() -> Unit>()

    fun hook(target: Executable): Target = Target(target)

    fun beforeRetirement(test: () -> Boolean) {
        readiness += test
    }

    fun onRetire(action: () -> Unit) {
        cleanup += action
    }

    fun tryRetire(save: () -> Unit): Boolean {
        val lock = active.writeLock()
        // Returns false rather than waiting while any callback holds the read lock.
        if (!lock.tryLock()) return false
        try {
            // Any failing readiness test leaves the session active and unsaved.
            if (readiness.any { !it() }) return false
            save()
            retired = true
        } finally {
            lock.unlock()
        }
        // Cleanup runs after unlocking, newest first; a failing action is logged and the rest
        // still run.
        cleanup.asReversed().forEach { action ->
            try {
                action()
            } catch (error: Exception) {
                framework.log(Log.WARN, "AppBatteryTools", "Could not retire a host listener", error)
            }
        }
        cleanup.clear()
        readiness.clear()
        return true
    }

    inner class Target(private val method: Executable) {
        fun intercept(callback: XposedInterface.Hooker): XposedInterface.HookHandle =
            framework.hook(method).intercept { chain ->
                if (retired) return@intercept chain.proceed()
                // Re-check under the read lock so retirement cannot race with an active callback.
                active.readLock().withLock {
                    if (retired) chain.proceed() else callback.intercept(chain)
                }
            }
    }
}
