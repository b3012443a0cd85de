/*
 * Counts identity-matched acquisitions of one resource so that a failed operation can release each
 * one.
 */
package net.renvezo.appbatterytools

internal class AcquiredReferences<R : Any>(private val expected: R) {
    private var count = 0

    fun acquired(resource: R) {
        if (resource === expected) count++
    }

    fun rollback(completed: Boolean, registered: Boolean, release: (R) -> Unit): Int {
        val held = count
        count = 0
        // The count resets first, so a second rollback releases nothing.
        if (completed || registered) return 0
        repeat(held) { release(expected) }
        return held
    }
}
