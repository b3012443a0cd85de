/*
 * Checks the Digi Police hooks that make an area service drop its location callback, using small
 * nested classes that are shaped like a service, a location client, a callback and a task. The
 * names of these classes are handed to the module through the provider's settings. load makes a
 * fresh framework, sets the digipolice option and the area_guard value, and loads the module for
 * the target. run starts the service through the framework so that hooks on onStartCommand and
 * requestLocationUpdates take effect, counts the callbacks the client holds, then destroys it and
 * counts again. The tests compare those counts and the recorded reports with the option on and
 * off, and with a reviewed guard and the stored area notification turned off.
 */
package net.renvezo.appbatterytools

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import io.github.libxposed.api.StandInFramework
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Digi Police's area service, location client and callback, shaped as the discovery binds them. */
@RunWith(RobolectricTestRunner::class)
class DigiPoliceHooksTest {
    /**
     * Returned by both client methods; its class name is given as the task binding.
     */
    class Task
    class Callback { fun onLocationResult(result: Any?) = Unit }
    class Client {
        val callbacks = mutableListOf<Callback>()
        /**
         * Adding and removing here is what run measures: callbacks.size is 1 after a registration
         * and 0 after a matching removal.
         */
        fun requestLocationUpdates(request: Any?, callback: Callback, looper: Looper): Task = Task().also { callbacks += callback }
        fun removeLocationUpdates(callback: Callback): Task = Task().also { callbacks -= callback }
    }
    /** Registers its callback on start, as the app does, through the framework; never removes it. */
    class AreaService(private val framework: StandInFramework) : Service() {
        val client = Client()
        override fun onBind(intent: Intent?): IBinder? = null
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val register = Client::class.java.getMethod("requestLocationUpdates", Any::class.java, Callback::class.java, Looper::class.java)
            // Called through framework.invoke rather than directly, so any hook on
            // requestLocationUpdates runs; each start registers a new Callback instance.
            framework.invoke(register, client, null, Callback(), Looper.getMainLooper())
            return START_STICKY
        }
    }

    private lateinit var framework: StandInFramework
    /**
     * Looked up once and always invoked through the framework, so the module's hooks on start and
     * destroy take effect.
     */
    private val start = AreaService::class.java.getMethod("onStartCommand", Intent::class.java, Int::class.java, Int::class.java)
    private val destroy = AreaService::class.java.getMethod("onDestroy")

    /** Loads the module into a fresh app process with the option and the area_guard binding given. */
    private fun load(option: Boolean, guard: String) {
        framework = StandInFramework()
        Robolectric.setupContentProvider(HookEntryTest.TestProvider::class.java, Targets.AUTHORITY)
        // Cleared on each load, so the report assertions after a second load see only that load's
        // reports.
        HookEntryTest.TestProvider.reports.clear()
        HookEntryTest.TestProvider.settings = Bundle().apply {
            putBoolean("enabled", true)
            putString("discovery", "ready")
            putBoolean("digipolice", option)
            putString("area_guard", guard)
            // Nested Kotlin classes give binary names containing '$', and the module is given
            // those names as its bindings.
            putString("service", AreaService::class.java.name)
            putString("client", Client::class.java.name)
            putString("register", "requestLocationUpdates")
            putString("remove", "removeLocationUpdates")
            putString("callback", Callback::class.java.name)
            putString("task", Task::class.java.name)
        }
        PlayHookFramework.load(framework, Targets.DIGIPOLICE)
    }

    /** Starts and destroys the service; gives the callbacks it holds after start and after destroy. */
    private fun run(): List<Int> {
        val service = AreaService(framework)
        // Null intent, flags 0 and startId 1; the service returns START_STICKY.
        framework.invoke(start, service, null, 0, 1)
        val started = service.client.callbacks.size
        framework.invoke(destroy, service)
        return listOf(started, service.client.callbacks.size)
    }

    @Test
    fun serviceCallbackIsRemovedOnDestroyOnlyWithTheOption() {
        load(true, "unreviewed")
        // With the option on, the callback registered on start is gone after destroy.
        assertEquals(listOf(1, 0), run())
        assertEquals(listOf("${Targets.DIGIPOLICE} active ", "${Targets.DIGIPOLICE} active "), HookEntryTest.TestProvider.reports)

        load(false, "unreviewed")
        // With the option off, the callback stays after destroy and the only report is disabled.
        assertEquals(listOf(1, 1), run())
        assertEquals(listOf("${Targets.DIGIPOLICE} disabled "), HookEntryTest.TestProvider.reports)
    }

    @Test
    fun reviewedBuildWithAreaNotificationOffRemovesTheRegistrationAtOnce() {
        // Stores the area notification as off before loading, so the reviewed guard can act on it.
        RuntimeEnvironment.getApplication().getSharedPreferences(Targets.AREA_PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean(Targets.AREA_KEY, false).commit()
        load(true, "reviewed")
        // Zero callbacks right after start shows the registration was removed at once rather than
        // on destroy.
        assertEquals(listOf(0, 0), run())
    }
}
