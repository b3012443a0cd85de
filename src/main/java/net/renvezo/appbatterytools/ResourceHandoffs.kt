/*
 * Counts open setup attempts per owner, keyed by identity. `begin` hands out a `Ticket` that
 * shares the owner's single `State`. `created` and `accepted` record resources and their
 * acceptance in that state. `finish` closes the ticket, and only when the owner's last open ticket
 * finishes does it release the unaccepted resources and drop the owner.
 */
package net.renvezo.appbatterytools

import java.util.IdentityHashMap

/**
 * Tracks resources whose lifetime is handed from a setup attempt to its async
 * result. Only resources accepted by the owner are excluded from release when
 * the owner's last ticket finishes, so failed setups still clean up their own objects.
 * Every entry point is synchronized so setup failures and async callbacks cannot
 * mutate the same owner state concurrently.
 */
internal class ResourceHandoffs<R : Any> {
    /**
     * Identity keys mean two equal but distinct owners get separate states.
     */
    private val owners = IdentityHashMap<Any, State<R>>()

    @Synchronized
    fun begin(owner: Any): Ticket<R> {
        val state = owners.getOrPut(owner) { State() }
        state.active += 1
        return Ticket(owner, state)
    }

    @Synchronized
    fun created(ticket: Ticket<R>, resource: R) {
        check(!ticket.finished)
        // `putIfAbsent` keeps an earlier true mark if an accepted resource is reported as created
        // again.
        ticket.state.created.putIfAbsent(resource, false)
    }

    @Synchronized
    fun accepted(ticket: Ticket<R>, resource: R?) {
        check(!ticket.finished)
        // A null resource, or one never recorded as created, is ignored, so acceptance cannot
        // exempt anything unrecorded.
        if (resource != null && ticket.state.created.containsKey(resource)) {
            ticket.state.created[resource] = true
        }
    }

    @Synchronized
    fun finish(ticket: Ticket<R>, release: (R) -> Unit): List<Exception> {
        check(!ticket.finished)
        ticket.finished = true
        val state = ticket.state
        state.active -= 1
        // Example: two `begin` calls raise `active` to 2. The first `finish` lowers it to 1 and
        // returns empty, and the second reaches 0 and releases.
        if (state.active != 0) return emptyList()
        owners.remove(ticket.owner)
        val failures = ArrayList<Exception>()
        state.created.forEach { (resource, accepted) ->
            if (!accepted) {
                try {
                    release(resource)
                } catch (exception: Exception) {
                    failures.add(exception)
                }
            }
        }
        state.created.clear()
        return failures
    }

    class State<R : Any> {
        var active = 0
        val created = IdentityHashMap<R, Boolean>()
    }

    class Ticket<R : Any>(
        val owner: Any,
        val state: State<R>,
    ) {
        var finished = false
    }
}
