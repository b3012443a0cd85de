/*
 * Runs a ready callback once the device is unlocked, either immediately or from a subscription
 * callback that rechecks the unlock state. The cancelled flag makes ready run at most once, and
 * disposed makes the unsubscriber run at most once.
 */
package net.renvezo.appbatterytools.startup

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs `ready` once the device is unlocked: right away if it already is,
 * otherwise on the first notification after which [isUnlocked] holds, then unsubscribes.
 */
internal class UnlockStartup(
    private val isUnlocked: () -> Boolean,
    private val subscribe: (() -> Unit) -> () -> Unit,
) {
    fun run(ready: () -> Unit) {
        if (isUnlocked()) {
            ready()
            return
        }

        val cancelled = AtomicBoolean()
        val disposed = AtomicBoolean()
        val unsubscribe = AtomicReference<(() -> Unit)?>(null)

        fun dispose() {
            // Does nothing while the unsubscriber is unset; the flag only flips when there is one
            // to call, so a later dispose can still run it.
            unsubscribe.get()?.takeIf { disposed.compareAndSet(false, true) }?.invoke()
        }

        fun check() {
            if (isUnlocked() && cancelled.compareAndSet(false, true)) {
                dispose()
                ready()
            }
        }

        unsubscribe.set(subscribe(::check))
        // The callback may already have fired before the unsubscriber was stored.
        if (cancelled.get()) {
            dispose()
        } else {
            check()
        }
    }
}
