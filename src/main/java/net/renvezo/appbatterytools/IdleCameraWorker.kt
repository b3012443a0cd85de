/*
 * Lets the single worker thread of a closed camera endpoint exit once idle: the executor made by
 * Executors.newSingleThreadExecutor is unwrapped to its pool, and a pool built with the camera
 * factory gets a short keep-alive with core time-out, so it holds no thread while unused.
 */
package net.renvezo.appbatterytools

import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object IdleCameraWorker {
    fun unwrap(executor: Any?): ThreadPoolExecutor? {
        if (executor is ThreadPoolExecutor) return executor
        if (executor !is ExecutorService) return null
        var type: Class<*>? = executor.javaClass
        while (type != null) {
            for (field in type.declaredFields) {
                if (!ExecutorService::class.java.isAssignableFrom(field.type)) continue
                val inner = runCatching { field.isAccessible = true; field.get(executor) }.getOrNull()
                if (inner is ThreadPoolExecutor) return inner
            }
            type = type.superclass
        }
        return null
    }

    fun retire(worker: Any?, factory: ThreadFactory): Boolean {
        val pool = unwrap(worker) ?: return false
        if (pool.threadFactory !== factory || pool.allowsCoreThreadTimeOut()) return false
        pool.setKeepAliveTime(1000L, TimeUnit.MILLISECONDS)
        pool.allowCoreThreadTimeOut(true)
        return true
    }
}
