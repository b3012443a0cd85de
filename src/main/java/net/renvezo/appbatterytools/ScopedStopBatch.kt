/*
 * Snapshots a callback set at construction and wraps each stop call. Calls for another scanner, a
 * null callback or a callback outside the snapshot run `stop` directly and let exceptions
 * propagate. Owned callbacks are counted, and their exceptions are swallowed into `failures` and
 * `firstFailure`, yielding null.
 */
package net.renvezo.appbatterytools

import java.util.Collections
import java.util.IdentityHashMap

/**
 * Stops only callbacks owned before a destructive scanner operation starts.
 */
internal class ScopedStopBatch<S : Any, C>(
    private val scanner: S,
    callbacks: Collection<C>,
) {
    /**
     * The set is identity-based, so membership uses reference equality, not `equals`.
     */
    private val owned = Collections.newSetFromMap(IdentityHashMap<C, Boolean>())
    var requested = 0
        private set
    var failures = 0
        private set
    var firstFailure: Exception? = null
        private set

    init {
        owned.addAll(callbacks)
    }

    fun <T> attempt(actualScanner: S?, callback: C?, stop: () -> T): T? {
        if (actualScanner !== scanner || callback == null || callback !in owned) return stop()
        requested++
        return try {
            stop()
        } catch (exception: Exception) {
            failures++
            if (firstFailure == null) firstFailure = exception
            null
        }
    }
}
