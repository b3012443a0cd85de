/*
 * Tracks callback registrations per owner, keyed by object identity, so stopping an owner removes
 * every registration recorded while it was started. All public methods lock the instance, and
 * remove runs under that lock. Exceptions from remove go to failure and are counted.
 */
package net.renvezo.appbatterytools

import java.util.IdentityHashMap

internal class LocationLeases<O : Any, C : Any, L : Any>(
    private val remove: (C, L) -> Unit,
    private val failure: (Throwable) -> Unit,
) {
    private data class Lease<C, L>(val client: C, val callback: L)
    private val leases = IdentityHashMap<O, MutableList<Lease<C, L>>>()

    data class Removal(val requested: Int, val failed: Int)

    @Synchronized
    fun start(owner: O) {
        /**
         * A second start keeps the existing list and its leases.
         */
        leases.putIfAbsent(owner, mutableListOf())
    }

    @Synchronized
    fun registered(owner: O, client: C, callback: L) {
        // A registration for an owner that is not started is released at once, not recorded.
        val owned = leases[owner] ?: run {
            release(Lease(client, callback))
            return
        }
        // The same client and callback pair, compared by identity, is recorded only once.
        if (owned.none { it.client === client && it.callback === callback }) {
            owned += Lease(client, callback)
        }
    }

    @Synchronized
    fun stop(owner: O): Removal {
        // An unknown owner gives Removal(0, 0); three leases with one throwing give Removal(3, 1).
        val owned = leases.remove(owner) ?: return Removal(0, 0)
        val failed = owned.count { !release(it) }
        return Removal(owned.size, failed)
    }

    @Synchronized
    fun isIdle(): Boolean = leases.isEmpty()

    /**
     * Only Exception is caught; an Error escapes stop after the owner has already left the map.
     */
    private fun release(lease: Lease<C, L>): Boolean = try {
        remove(lease.client, lease.callback)
        true
    } catch (e: Exception) {
        failure(e)
        false
    }
}
