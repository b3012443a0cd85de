/*
 * Installs the Digi Police hooks from the bindings DigiPoliceDiscovery gives. A location callback
 * that the area service registers while it starts is leased to that service and removed when the
 * service is destroyed. On a reviewed build whose area notification setting is stored as off, the
 * service is not started as an owner, so its registration is removed at once.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.github.libxposed.api.XposedInterface

internal class DigiPoliceHooks(
    private val module: BatteryHookSession,
    private val context: Context,
    private val report: (String, Throwable?, Int?) -> Unit,
    private val changed: () -> Unit
) {
    private val handles = mutableListOf<XposedInterface.HookHandle>()

    fun install(config: Bundle) {
        val loader = context.classLoader
        val service = loader.loadClass(checkNotNull(config.getString("service")))
        val client = loader.loadClass(checkNotNull(config.getString("client")))
        val callback = checkNotNull(config.getString("callback"))
        val task = checkNotNull(config.getString("task"))
        // Registration takes (LocationRequest, callback, Looper) and removal the callback alone;
        // both return the task type.
        val register = client.declaredMethods.single { it.name == config.getString("register") && it.parameterCount == 3 && it.parameterTypes[1].name == callback && it.returnType.name == task }
        val remove = client.declaredMethods.single { it.name == config.getString("remove") && it.parameterTypes.map { type -> type.name } == listOf(callback) && it.returnType.name == task }.apply { isAccessible = true }
        val reviewed = config.getString("area_guard") == "reviewed"
        val leases = LocationLeases<Any, Any, Any>({ owner, listener -> remove.invoke(owner, listener); changed() }, { report("error", it, null) })
        // The service whose onStartCommand runs on this thread, which owns what it registers.
        val starting = ThreadLocal<Any?>()
        // Unhooking while a service holds callbacks would leave them registered after its end.
        module.beforeRetirement { leases.isIdle() }
        try {
            handles += module.hook(service.getMethod("onStartCommand", Intent::class.java, Int::class.java, Int::class.java)).intercept { chain ->
                val owner = checkNotNull(chain.thisObject)
                val area = context.getSharedPreferences(Targets.AREA_PREFERENCES, Context.MODE_PRIVATE)
                val stored = if (area.contains(Targets.AREA_KEY)) area.getBoolean(Targets.AREA_KEY, true) else null
                if (!AreaPolicy.shouldSuppress(reviewed, stored)) leases.start(owner)
                val previous = starting.get()
                starting.set(owner)
                try { chain.proceed() } finally { starting.set(previous) }
            }
            handles += module.hook(register).intercept { chain ->
                val owner = starting.get()
                chain.proceed().also { if (owner != null) leases.registered(owner, checkNotNull(chain.thisObject), checkNotNull(chain.args[1])) }
            }
            handles += module.hook(service.getMethod("onDestroy")).intercept { chain ->
                try { chain.proceed() } finally { leases.stop(checkNotNull(chain.thisObject)) }
            }
        } catch (error: Throwable) {
            for (handle in handles.asReversed()) runCatching { handle.unhook() }
            throw error
        }
    }
}
