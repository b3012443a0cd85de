/*
 * Stops video playback of preview decoders held in a static registry of the Galaxy Store app once
 * its main activity stops, and drops their play requests while that activity stays hidden. install
 * resolves the registry field and five methods from descriptor strings in the config bundle, then
 * registers lifecycle callbacks that track visibility and stop decoders, and hooks the play
 * method. Visibility and the set of stopped decoders pass to a later instance through handoff and
 * the previous array. The first caught error sets failed, which disables all further stopping and
 * suppression.
 */
package net.renvezo.appbatterytools

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Log
import io.github.libxposed.api.XposedInterface
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import org.luckypray.dexkit.wrap.DexField
import org.luckypray.dexkit.wrap.DexMethod

/**
 * previous is the array from an earlier instance's handoff: index 0 holds the visibility flag,
 * index 1 weak references to stopped decoders.
 */
internal class GalaxyStoreHooks(
    private val module: BatteryHookSession,
    private val context: Context,
    val enabled: Boolean,
    previous: Array<Any?>?,
    val report: (String, Throwable?, Int?) -> Unit
) {
    private companion object {
        const val TAG = "AppBatteryTools"
        const val STATE_IDLE = 1
    }

    /**
     * Stays null until the main activity pre-starts or pre-resumes, unless carried over; the play
     * hook suppresses only on exactly false, so null never blocks playback.
     */
    private var visible: Boolean? = previous?.getOrNull(0) as? Boolean
    /**
     * Weak keys let a stopped decoder be collected while still recorded; a decoder is added after
     * being stopped and removed once it may play again.
     */
    val stopped: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())
    var failed = false
    var reportedCleanup = false

    init {
        (previous?.getOrNull(1) as? Array<*>)?.forEach { (it as? WeakReference<*>)?.get()?.let(stopped::add) }
    }
    /**
     * Same layout that init reads; wrapping in WeakReference keeps the next instance from holding
     * decoders alive.
     */
    fun handoff(): Array<Any?> = arrayOf(visible, stopped.map { WeakReference(it) }.toTypedArray())

    fun install(config: Bundle) {
        // Either check throws before anything is hooked or registered.
        check(Application.getProcessName() == "com.sec.android.app.samsungapps")
        check(config.getString("contract") == "galaxy-store-slot-playback")
        val application = context.applicationContext as Application
        val classLoader = context.classLoader
        // Loaded without running static initializers; the class is only used for isInstance
        // checks.
        val activityClass = Class.forName(
            "com.sec.android.app.samsungapps.slotpage.GalaxyAppsMainActivity",
            false,
            classLoader
        )
        check(Activity::class.java.isAssignableFrom(activityClass))
        val previewsField = DexField(checkNotNull(config.getString("store_registry")))
            .getFieldInstance(classLoader)
            .apply { isAccessible = true }
        val player = resolveMethod(config, classLoader, "store_player")
        val play = resolveMethod(config, classLoader, "store_play")
        val state = resolveMethod(config, classLoader, "store_state")
        val stop = resolveMethod(config, classLoader, "store_stop")
        val prepare = resolveMethod(config, classLoader, "store_prepare")

        // Static field, read with a null receiver; only the map's values are used.
        fun previews() = previewsField.get(null) as Map<*, *>
        // Registry values whose class declares the player method are the ones player can be
        // invoked on to reach the decoder.
        fun isPreviewDecoder(decoder: Any?) = player.declaringClass.isInstance(decoder)
        val lifecycle = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityPreStarted(activity: Activity) { if (activityClass.isInstance(activity)) visible = true }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPreResumed(activity: Activity) { if (activityClass.isInstance(activity)) visible = true }
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityPostStopped(activity: Activity) {
                if (!activityClass.isInstance(activity)) return
                visible = false
                if (!enabled || failed) return
                safely {
                    var count = 0
                    // Iterates a snapshot list, so the reflective calls below never iterate the
                    // live map.
                    previews().values.toList().forEach {
                        if (!isPreviewDecoder(it)) return@forEach
                        val decoder = player.invoke(it) ?: return@forEach
                        // Example: of three registry values, one of another class and one whose
                        // decoder reports state 1 are skipped, so only the third is paused,
                        // stopped and counted, giving count=1.
                        if (state.invoke(decoder) == STATE_IDLE) return@forEach
                        play.invoke(decoder, false)
                        // The resolved stop method may take no argument or one; when it takes one,
                        // false is passed.
                        if (stop.parameterCount == 0) stop.invoke(decoder) else stop.invoke(decoder, false)
                        stopped.add(decoder)
                        count++
                    }
                    if (count > 0) {
                        Log.i(TAG, "Galaxy Store banner decoders stopped count=$count")
                        if (!reportedCleanup) {
                            reportedCleanup = true
                            report("active", null, count)
                        }
                    }
                }
            }
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }

        // Declared outside the try so the catch can remove the hook if a later step throws.
        var playHook: XposedInterface.HookHandle? = null
        try {
            playHook = module.hook(play).intercept(XposedInterface.Hooker { chain ->
                val decoder = chain.getThisObject()
                val requestedPlay = chain.args[0] == true
                // Skip playback of preview decoders while the main activity is hidden;
                // decoders stopped earlier are prepared again before they play.
                val suppress = requestedPlay && decoder != null && Looper.myLooper() == Looper.getMainLooper() && run {
                    var decoderPreview = false
                    safely {
                        decoderPreview = enabled && !failed && visible == false &&
                            previews().values.any { isPreviewDecoder(it) && player.invoke(it) === decoder }
                        // A decoder that plays normally again after being stopped here is
                        // re-prepared if idle and then forgotten, so this runs once per stop.
                        if (!decoderPreview && stopped.contains(decoder)) {
                            if (state.invoke(decoder) == STATE_IDLE) prepare.invoke(decoder)
                            stopped.remove(decoder)
                        }
                    }
                    decoderPreview
                }
                // Returning null skips the original play method entirely.
                if (suppress) null else chain.proceed()
            })
            application.registerActivityLifecycleCallbacks(lifecycle)
            val hookHandle = playHook
            // Retirement undoes both the registration and the hook and drops the stopped decoders.
            module.onRetire {
                application.unregisterActivityLifecycleCallbacks(lifecycle)
                hookHandle.unhook()
                stopped.clear()
            }
            // Hooks stay installed when disabled, but only visibility tracking and re-preparing
            // carried-over decoders then do anything.
            report(if (enabled) "active" else "disabled", null, null)
        } catch (throwable: Throwable) {
            application.unregisterActivityLifecycleCallbacks(lifecycle)
            playHook?.unhook()
            throw throwable
        }
    }

    private fun resolveMethod(config: Bundle, classLoader: ClassLoader, name: String) =
        DexMethod(checkNotNull(config.getString(name))).getMethodInstance(classLoader).apply { isAccessible = true }

    /**
     * Catches only Exception and LinkageError; reports just the first failure, and failed then
     * stops the lifecycle cleanup and play suppression.
     */
    private inline fun safely(action: () -> Unit) {
        try { action() } catch (exception: Exception) {
            if (!failed) report("error", exception, null)
            failed = true
        } catch (error: LinkageError) {
            if (!failed) report("error", error, null)
            failed = true
        }
    }
}
