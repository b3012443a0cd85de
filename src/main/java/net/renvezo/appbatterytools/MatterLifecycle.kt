/*
 * Combines a count of creations in progress with a pending stop request. drain returns true once,
 * when a stop was requested, no creation is running and no controller is present. For example,
 * creating(), then stopped(false) returns false, then created(false) returns true.
 */
package net.renvezo.appbatterytools

internal class MatterLifecycle {
    private var creators = 0
    private var requested = false

    @Synchronized
    fun creating() {
        creators++
    }

    @Synchronized
    fun created(controllerPresent: Boolean): Boolean {
        // Calling created without a matching creating throws IllegalStateException.
        check(creators > 0)
        creators--
        if (controllerPresent) requested = false
        return drain(controllerPresent)
    }

    @Synchronized
    fun stopped(controllerPresent: Boolean): Boolean {
        requested = true
        return drain(controllerPresent)
    }

    private fun drain(controllerPresent: Boolean): Boolean {
        if (!requested || creators != 0 || controllerPresent) return false
        requested = false
        return true
    }
}
