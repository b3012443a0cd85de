/*
 * Runs retire on the main looper and waits up to 750 ms for its result. If the task has not
 * started by then, it is cancelled and false is returned. Once it has started, the caller waits
 * for it to finish.
 */
package net.renvezo.appbatterytools

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object MainThreadReload {
    private const val WAITING = 0
    private const val RUNNING = 1
    private const val CANCELLED = 2

    fun run(main: Handler, retire: () -> Boolean): Boolean {
        // Already on the main thread, so it calls directly instead of waiting on its own looper.
        if (Looper.myLooper() == main.looper) return retire()
        var interrupted = false
        var result = false
        var failure: Throwable? = null
        val state = AtomicInteger(WAITING)
        val done = CountDownLatch(1)
        // post returns false when the looper is quitting, so nothing will run.
        if (!main.post {
                // This compareAndSet and the one that cancels settle the race, so retire runs only
                // if the caller has not given up.
                if (!state.compareAndSet(WAITING, RUNNING)) return@post
                try {
                    result = retire()
                } catch (e: Throwable) {
                    failure = e
                } finally {
                    done.countDown()
                }
            }) return false
        try {
            val completed = try {
                done.await(750, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                interrupted = true
                false
            }
            if (!completed) {
                // Cancel if the task has not started yet; otherwise wait for it to finish.
                if (state.compareAndSet(WAITING, CANCELLED)) return false
                // Waits with no limit because result and failure are written by the running task;
                // interrupts are recorded and restored at the end.
                while (done.count != 0L) try {
                    done.await()
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            // An exception from retire is rethrown on the calling thread.
            failure?.let { throw it }
            return result
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
