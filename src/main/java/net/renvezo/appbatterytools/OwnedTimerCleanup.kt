/*
 * Cancels a Timer held in a reflected field; the field must be declared exactly as Timer.
 * beforeStop returns false when the field is null.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.Field
import java.util.Timer

internal class OwnedTimerCleanup(private val field: Field) {
    init {
        require(field.type == Timer::class.java)
        field.isAccessible = true
    }

    fun beforeStop(owner: Any?): Boolean {
        val timer = field.get(owner) as? Timer ?: return false
        timer.cancel()
        return true
    }
}
