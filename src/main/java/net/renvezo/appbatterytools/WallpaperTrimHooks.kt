/*
 * Intercepts visibility changes of WallpaperService engines in the hosting process. Once every
 * engine seen so far is hidden, it schedules a full HardwareRenderer memory trim after a delay.
 * The bookkeeping is posted to the main thread, so the two sets and the counter are only touched
 * there. Any visibility change cancels a pending trim, and retiring cancels it and unhooks.
 */
package net.renvezo.appbatterytools

import android.content.ComponentCallbacks2
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import io.github.libxposed.api.XposedInterface
import java.util.Collections
import java.util.WeakHashMap

internal class WallpaperTrimHooks(
    private val module: BatteryHookSession,
    private val report: (String, Throwable?, Int) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val handles = mutableListOf<XposedInterface.HookHandle>()
    private val hidden = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    /**
     * Weak keys let a collected engine drop out of both sets with no explicit removal.
     */
    private val engines = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    /**
     * This counts trims only so that "active" is reported on the first one.
     */
    private var trimmed = 0
    private val trim = Runnable {
        if (hidden.isNotEmpty()) {
            trimMemoryMethod.invoke(null, ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            if (++trimmed == 1) report("active", null, 1)
        }
    }
    private val trimMemoryMethod = Class.forName("android.graphics.HardwareRenderer")
        .getDeclaredMethod("trimMemory", Int::class.javaPrimitiveType)
        .apply { isAccessible = true }

    fun install() {
        val method = WallpaperService.Engine::class.java
            .getDeclaredMethod("doVisibilityChanged", Boolean::class.javaPrimitiveType)
        handles += module.hook(method).intercept { chain ->
            val result = chain.proceed()
            val engine = checkNotNull(chain.thisObject)
            val visible = chain.args[0] as Boolean
            main.post {
                engines += engine
                if (visible) hidden -= engine else hidden += engine
                main.removeCallbacks(trim)
                // For example, with two known engines both hidden, 2 >= 2 posts the trim; with one
                // still visible, 1 >= 2 does not.
                if (hidden.size >= engines.size) main.postDelayed(trim, TRIM_DELAY_MS)
            }
            result
        }
        module.beforeRetirement { true }
        module.onRetire(::retire)
    }

    private fun retire() {
        main.removeCallbacks(trim)
        handles.forEach { runCatching { it.unhook() } }
    }

    private companion object {
        const val TRIM_DELAY_MS = 4_000L
    }
}
