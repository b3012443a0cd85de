/*
 * Tests ModuleApplication's start-up and ConfigurationAccessReceiver against Robolectric's package
 * manager, recording URI grants in Recorder instead of passing them to the system. install puts a
 * package with a uid into the shadow package manager, and startedApplication attaches a new
 * ModuleApplication to a Recorder by reflection, then calls onCreate, in the order a process start
 * uses. receive hands an intent to a new receiver with a hand-built PendingResult that carries the
 * sender's uid. The last test checks that a framework service delivered before start-up is logged
 * under the "OneUIModsBinder" tag until it dies.
 */
package net.renvezo.appbatterytools

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.TypedValue
import app.core.ServiceHolder
import app.core.ServiceSetup
import io.github.libxposed.service.StandInXposedService
import io.github.libxposed.service.XposedServiceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModuleApplicationTest {
    /**
     * The application Robolectric builds from the manifest; the first test checks that it is a
     * ModuleApplication.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Records the read grants instead of handing them to the system. */
    private class Recorder(base: Context) : ContextWrapper(base) {
        val granted = mutableListOf<String>()

        // Any grant for a URI other than ModuleProvider.URI fails the test inside the granting
        // call; packages are kept in the order they were granted.
        override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
            assertEquals(ModuleProvider.URI, uri)
            granted += toPackage
        }
    }

    /**
     * The uid matters: a configuration request is judged by the uid of its sender.
     */
    private fun install(packageName: String, uid: Int) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid }
        })

    private fun startedApplication(recorder: Recorder) = ModuleApplication().also {
        // attach is hidden, so it is reached by reflection; it must run before onCreate so that
        // the application's base context is the recorder.
        Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(it, recorder)
        it.onCreate()
    }

    private fun receive(recorder: Recorder, action: String, sender: Int = -1) = ConfigurationAccessReceiver().run {
        // sender goes into the pending result so the receiver can tell who asked; broadcasts from
        // the platform keep the default -1.
        pendingResult = BroadcastReceiver.PendingResult(0, null, null, 2, false, false, false, null, 0, 0, sender, null)
        onReceive(recorder, Intent(action))
    }

    @Test
    fun startGrantsInstalledTargetsAndThemesActivities() {
        assertTrue(app is ModuleApplication)
        install("com.govee.home", 10200)
        install("rakkashin.earpieceeq", 10201)
        val recorder = Recorder(app)
        startedApplication(recorder)
        // Grants follow the order in which the packages were installed.
        assertEquals(listOf("com.govee.home", "rakkashin.earpieceeq"), recorder.granted)

        // A new activity is built on each call, so its theme reflects the preference as it stands
        // at that moment.
        fun containerColour(): Int {
            val activity = Robolectric.buildActivity(LicensesActivity::class.java).create().get()
            return TypedValue().also { activity.theme.resolveAttribute(R.attr.colorPrimaryContainer, it, true) }.data
        }
        assertEquals(app.getColor(R.color.dynamic_primary_container), containerColour())
        // commit writes synchronously, so the next activity already sees dynamic set to false.
        app.getSharedPreferences("app_ui", Context.MODE_PRIVATE).edit().putBoolean("dynamic", false).commit()
        assertEquals(app.getColor(R.color.primary_container), containerColour())
    }

    @Test
    fun receiverGrantsOnBootWhileEnabledOnReplacementAndOnTargetRequests() {
        install("com.govee.home", 10200)
        val recorder = Recorder(app)
        receive(recorder, Intent.ACTION_BOOT_COMPLETED)
        receive(recorder, Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(listOf("com.govee.home", "com.govee.home"), recorder.granted)
        // Once boot handling is disabled, the boot broadcast grants nothing and a request from the
        // unknown uid 10999 is refused, so the count stays at 2; only the request from 10200, the
        // installed package's uid, raises it to 3.
        BootSettings.setEnabled(app, false)
        receive(recorder, Intent.ACTION_BOOT_COMPLETED)
        receive(recorder, ConfigurationAccess.REQUEST, 10999)
        assertEquals(2, recorder.granted.size)
        receive(recorder, ConfigurationAccess.REQUEST, 10200)
        assertEquals(3, recorder.granted.size)
    }

    @Test
    fun frameworkServiceHandedInBeforeTheStartIsLoggedUntilItDies() {
        // A new process: no listener yet, so the framework's service waits in the helper's set.
        XposedServiceHelper.serviceListener = null
        // Clearing the started flag as well lets this start-up register its listener again, as in
        // a fresh process.
        ServiceSetup.started.set(false)
        val service = StandInXposedService(100, "StandIn", 7)
        XposedServiceHelper.onServiceReceived(ServiceHolder(service))
        startedApplication(Recorder(app))
        val connected = "CONNECTED net.renvezo.appbatterytools api=100 framework=StandIn version=7"
        // The connection is logged asynchronously, so this polls up to 200 times at 25 ms, about
        // five seconds in all.
        repeat(200) { if (ShadowLog.getLogsForTag("OneUIModsBinder").none { it.msg == connected }) Thread.sleep(25) }
        assertTrue(ShadowLog.getLogsForTag("OneUIModsBinder").any { it.msg == connected })
        service.kill()
        // Checked right after kill with no wait, so the disconnect is logged before kill returns.
        assertTrue(ShadowLog.getLogsForTag("OneUIModsBinder").any { it.msg == "DISCONNECTED net.renvezo.appbatterytools" })
    }
}
