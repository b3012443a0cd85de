/*
 * Installs battery-related hooks into the host app, picking the hook set by the host's package
 * name and resolving target methods and fields from descriptor strings in a config Bundle. Every
 * hook handle made here is collected, so a failure during install unhooks them in reverse order
 * and then rethrows. Local hooks and the helper hook classes share changed(), which reports
 * "active" with count 1 only on the first behavior change. Some hooks register a beforeRetirement
 * predicate that reads their cached state or static fields.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import app.core.ForegroundTracker
import app.core.HookErrorHandler
import app.core.HookFramework
import app.core.HookInstaller
import app.core.KnownApps
import app.core.OptionItem
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import org.luckypray.dexkit.wrap.DexField
import org.luckypray.dexkit.wrap.DexMethod

/**
 * report takes a message tag, an optional error and an optional count.
 */
internal class ExtraHooks(private val module: BatteryHookSession, private val context: Context, private val report: (String, Throwable?, Int?) -> Unit) {
    /**
     * Holds handles in install order so rollback can undo the newest hook first.
     */
    private val installed = CopyOnWriteArrayList<XposedInterface.HookHandle>()
    private val actions = AtomicInteger()
    /**
     * A missing config key makes checkNotNull throw IllegalStateException, which install turns
     * into a rollback of the hooks already installed.
     */
    private fun method(config: Bundle, key: String): Method = DexMethod(checkNotNull(config.getString(key))).getMethodInstance(context.classLoader).apply { isAccessible = true }
    /**
     * Only the transition from 0 to 1 reports, so repeated cache hits or releases report once.
     */
    fun changed() { if (actions.incrementAndGet() == 1) report("active", null, 1) }

    /** Hands the Java hook classes' error reports to the provider. */
    private fun errors() = HookErrorHandler(0).also { it.context = context }

    fun install(config: Bundle) {
        // KnownApps must know the host package. Bundle.getBoolean gives false for absent keys,
        // so a config without any option set disables everything.
        val target = checkNotNull(KnownApps.findByPackage(context.packageName))
        val enabled = target.options.any { config.getBoolean((it as OptionItem).key) }
        if (!enabled) return report("disabled", null, null)
        try {
            // A package not listed here installs nothing but still reaches the "active" report
            // below.
            when (context.packageName) {
                "com.tplink.iot", "wni.WeathernewsTouch.jp", "com.samsung.android.oneconnect" -> CleanupHooks(module, context, report, ::changed).install(config)
                "com.adamrocker.android.input.simeji" -> {
                    if (config.getBoolean("simeji_anr")) CleanupHooks(module, context, report, ::changed).install(config)
                    if (config.getBoolean("simeji_memory_trim")) HookInstaller(HookFramework(module), context, errors(), { changed() }).installHooks(config)
                }
                "app.landrop.landrop_flutter", "com.samsung.android.mcfds" -> LifecycleHooks(module, context, report, ::changed).install(config)
                "com.microsoft.appmanager" -> { if (config.getBoolean("windows_database")) windowsDatabase(config); if (config.getBoolean("windows_connections")) windowsClients(config) }
                "rakkashin.earpieceeq" -> equalizer(config)
                "com.pryshedko.mtisland" -> {
                    WidgetPreviewHooks(module, report).install(config.getBoolean("island_previews"), config.getBoolean("island_image_cache"))
                    if (config.getBoolean("island_gpu_trim")) ForegroundTracker(HookFramework(module), context, errors(), ::changed).start()
                }
                // No "active" report here
                "co.candyhouse.sesame2", "com.govee.home" -> { BleWifiHooks(module, context, report).install(); return }
                "jp.kamesan.android.multiple_picture_wallpaper_2" -> WallpaperTrimHooks(module, report).install()
                "com.samsung.android.sead" -> if (config.getString("contract") == "sead-private-worker-unavailable") { report("unsupported", null, null); return } else LifecycleHooks(module, context, report, ::changed).install(config)
                "com.eco.global.app" -> ecovacs(config)
                "jp.co.dawncorp.DigiPolice" -> DigiPoliceHooks(module, context, report, ::changed).install(config)
                else -> if (target.contract == "android-bg-gpu-trim-v1") ForegroundTracker(HookFramework(module), context, errors(), ::changed).start()
            }
            // Uses a null count, unlike changed(), to mark that install finished.
            report("active", null, null)
        } catch (error: Throwable) { installed.asReversed().forEach { runCatching { it.unhook() } }; throw error }
    }

    // Keeps one opened database and hands it out again until it is closed
    private fun windowsDatabase(config: Bundle) {
        val open = method(config, "database")
        // One slot keyed by Unit, so every open call shares the same cached database.
        val existing = BoundedMemo<Unit, Any?>(1)
        // Allows retirement only while no database is cached.
        module.beforeRetirement { existing.size == 0 }
        // single() throws unless exactly one no-arg void close exists on the opened type.
        val close = open.returnType.methods.single { it.name == "close" && it.parameterCount == 0 && it.returnType == Void.TYPE }
        // Closing drops the cached instance before the real close, so the next open computes a
        // fresh one.
        installed += module.hook(close).intercept { chain -> existing.invalidate(chain.thisObject); chain.proceed() }
        // A null result is evicted at once so the next call retries the real open. Only cache hits
        // count as a change.
        installed += module.hook(open).intercept { chain -> var miss = false; existing.getOrCompute(Unit) { miss = true; chain.proceed() }.also { if (it == null) existing.invalidate(null); if (!miss) changed() } }
    }

    private fun windowsClients(config: Bundle) {
        val cleanup = WindowsClientCleanup(method(config, "opened_future"), method(config, "result_data"), method(config, "client_close"))
        installed += module.hook(method(config, "opened")).intercept { chain ->
            val result = chain.proceed()
            // Cleanup runs after the original call, and its errors are reported, not thrown, so
            // the host still gets its result.
            try { if (cleanup.afterOpened(checkNotNull(chain.thisObject), checkNotNull(chain.args[0]))) changed() } catch (error: Exception) { report("error", error, null) } catch (error: LinkageError) { report("error", error, null) }
            result
        }
    }

    private fun equalizer(config: Bundle) {
        val identity = method(config, "eq_identity")
        val select = method(config, "eq_select")
        val identities = BoundedMemo<Triple<String, String, String>, Any?>(32)
        val validated = BoundedMemo<String, Any>(2)
        val depth = ThreadLocal<Boolean>()
        installed += module.hook(identity).intercept { chain ->
            if (chain.args.any { it !is String }) return@intercept chain.proceed()
            val key = Triple(chain.args[0] as String, chain.args[1] as String, chain.args[2] as String)
            var miss = false
            // Up to 32 identity triples are memoized, and a repeated triple returns the stored
            // result without calling through.
            identities.getOrCompute(key) { miss = true; chain.proceed() }.also { if (!miss) changed() }
        }
        // Restores the previous flag instead of clearing it, so a nested select on the same thread
        // keeps the flag set.
        installed += module.hook(select).intercept { chain -> val previous = depth.get(); depth.set(true); try { chain.proceed() } finally { depth.set(previous) } }
        val compile = Pattern::class.java.getDeclaredMethod("compile", String::class.java)
        // Inside the select call, the hex pattern is compiled once and reused
        installed += module.hook(compile).intercept { chain -> if (depth.get() == true && chain.args[0] == "[0-9a-f]{64}") validated.getOrCompute("[0-9a-f]{64}") { checkNotNull(chain.proceed()) } else chain.proceed() }
    }

    private fun ecovacs(config: Bundle) {
        val loader = context.classLoader
        val lockField = DexField(checkNotNull(config.getString("matter_lock"))).getFieldInstance(loader).apply { isAccessible = true }
        val controllerField = DexField(checkNotNull(config.getString("matter_controller"))).getFieldInstance(loader).apply { isAccessible = true }
        // Both fields are read as static (get(null)). Acquiring only when not held avoids stacking
        // acquisitions.
        fun acquire() { (lockField.get(null) as? WifiManager.MulticastLock)?.takeIf { !it.isHeld }?.acquire() }
        // Releases only when no controller exists and the lock is held, counting that as a change.
        fun release() { (lockField.get(null) as? WifiManager.MulticastLock)?.takeIf { controllerField.get(null) == null && it.isHeld }?.also { it.release(); changed() } }
        val lifecycle = MatterLifecycle()
        // Retirement waits until the controller field is null, read under the same monitor as the
        // hooks.
        module.beforeRetirement { synchronized(lifecycle) { controllerField.get(null) == null } }
        installed += module.hook(method(config, "matter_initialize")).intercept { chain -> chain.proceed().also { try { synchronized(lifecycle) { acquire() } } catch (error: Exception) { report("error", error, null) } catch (error: LinkageError) { report("error", error, null) } } }
        installed += module.hook(method(config, "matter_create")).intercept { chain ->
            try { synchronized(lifecycle) { lifecycle.creating(); acquire() } } catch (error: Exception) { report("error", error, null) } catch (error: LinkageError) { report("error", error, null) }
            var created = true
            try { chain.proceed() } finally {
                // Runs even if create throws. A null controller means creation failed, and
                // lifecycle.created decides whether to release.
                try { synchronized(lifecycle) { if (controllerField.get(null) == null) { created = false }; if (created) acquire(); if (lifecycle.created(created)) release() } }
                catch (error: Exception) { report("error", error, null) } catch (error: LinkageError) { report("error", error, null) }
            }
        }
        installed += module.hook(method(config, "matter_destroy")).intercept { chain ->
            try { chain.proceed() } finally { try { synchronized(lifecycle) { if (lifecycle.stopped(controllerField.get(null) != null)) release() } } catch (error: Exception) { report("error", error, null) } catch (error: LinkageError) { report("error", error, null) } }
        }
    }
}
