/*
 * Null, "waiting" and "preparing" count as pending; any other state does not.
 */
package net.renvezo.appbatterytools

internal object DiscoveryReadiness {
    fun pending(state: String?): Boolean =
        state == null || state == "waiting" || state == "preparing"
}
