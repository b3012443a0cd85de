/*
 * Decides, after a client is opened, whether to close it because the adapter's future had already
 * completed successfully, using reflected getters for the future and its data plus a reflected
 * close method. The future must be done, neither exceptional nor cancelled, and must hold non-null
 * data; otherwise false is returned and nothing is closed.
 */
package net.renvezo.appbatterytools

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CompletableFuture

/**
 * Closes a client opened after the adapter's future already completed
 * successfully, when [LateClientPolicy] says so. Each client is closed at most once.
 */
internal class WindowsClientCleanup(
    private val futureGetter: Method,
    private val dataGetter: Method,
    private val close: Method,
) {
    /**
     * Records clients already closed; close is invoked only when add reports a new entry.
     */
    private val closed = WeakIdentitySet()

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun afterOpened(adapter: Any, client: Any): Boolean {
        @Suppress("UNCHECKED_CAST")
        val future = futureGetter.invoke(adapter) as CompletableFuture<Any?>
        if (!future.isDone || future.isCompletedExceptionally || future.isCancelled) return false
        val data = future.getNow(null) ?: return false
        val byTarget = dataGetter.invoke(data)
        return LateClientPolicy.shouldClose(
            futureCompletedSuccessfully = true,
            callerCanceled = false,
            futureClients = byTarget,
            openedClient = client,
        ) && closed.add(client).also { if (it) close.invoke(client) }
    }
}

/**
 * A client opened after the future completed is late, unless the future's clients (a map by
 * target or a collection) already hold that same instance.
 */
internal object LateClientPolicy {
    fun shouldClose(futureCompletedSuccessfully: Boolean, callerCanceled: Boolean, futureClients: Any?, openedClient: Any): Boolean {
        if (!futureCompletedSuccessfully || callerCanceled) return false
        val held = when (futureClients) {
            is Map<*, *> -> futureClients.values
            is Collection<*> -> futureClients
            else -> return false
        }
        return held.none { it === openedClient }
    }
}
