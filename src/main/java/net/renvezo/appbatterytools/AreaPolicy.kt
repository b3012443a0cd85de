/*
 * Suppresses only when reviewed and stored is explicitly false, not null.
 */
package net.renvezo.appbatterytools

internal object AreaPolicy {
    fun shouldSuppress(reviewed: Boolean, stored: Boolean?): Boolean = reviewed && stored == false
}
