/*
 * Builds single-thread executors that run queued tasks one at a time in submission order.
 */
package net.renvezo.appbatterytools

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object BackgroundExecutors {
    /**
     * The unbounded queue never fills, and the lone thread exits after idleMillis without work, so
     * an idle executor holds no thread.
     */
    fun serial(
        name: String,
        daemon: Boolean = false,
        idleMillis: Long = 30_000L,
    ): ThreadPoolExecutor =
        ThreadPoolExecutor(
            1,
            1,
            idleMillis,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { Thread(it, name).apply { isDaemon = daemon } },
        ).apply { allowCoreThreadTimeOut(true) }
}
