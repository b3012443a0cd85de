/*
 * Tests MainActivity's settings screen. Tab and switch choices must be written to
 * SharedPreferences and shown again after recreation, and LINE's status must refresh once a
 * package is installed and the provider has finished discovery. The tests also cover the reset
 * guard button and the button that opens LicensesActivity. Helpers walk the whole view tree from
 * main_root to find widgets by their label text, or the card whose target name reads LINE.
 * awaitReady polls the provider's status call on the test thread with sleeps, because discovery
 * runs on the provider's worker and the main looper is not idled there.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * LINE's package name, used for provider calls and for the status_<package> preferences file.
     */
    private val line = "jp.naver.line.android"

    /**
     * Depth first, with each view listed before its descendants.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
    /**
     * Throws NoSuchElementException if no view of type T shows that string.
     */
    private inline fun <reified T : TextView> MainActivity.labelled(text: Int) =
        all(findViewById(R.id.main_root)).filterIsInstance<T>().first { it.text == getString(text) }
    private fun MainActivity.card(label: String) =
        all(findViewById(R.id.main_root)).first { it.findViewById<TextView>(R.id.target_name)?.text == label }
    /**
     * LINE's first option switch, which writes line_bg_gpu_trim in the settings preferences.
     */
    private fun MainActivity.lineSwitch() = card("LINE").findViewById<ViewGroup>(R.id.target_options).getChildAt(0) as Switch
    private fun MainActivity.lineStatus() = card("LINE").findViewById<TextView>(R.id.target_status).text.toString()
    private fun Context.prefs(name: String) = getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Waits for the provider's worker to finish LINE's discovery, without running the main looper. */
    private fun awaitReady(context: Context) {
        // Up to 500 polls 10 ms apart, about five seconds, before the test fails.
        repeat(500) {
            // !! makes a null status bundle fail at once.
            if (context.contentResolver.call(Targets.AUTHORITY, "status", line, null)!!.getString("discovery") == "ready") return
            Thread.sleep(10)
        }
        error("discovery not ready")
    }

    @Test
    fun tabsAndSwitchesAreStoredAndShownAfterRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        val tabs = activity.findViewById<TabLayout>(R.id.settings_tabs)
        assertEquals(listOf("Apps", "This app"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(activity.lineSwitch().isChecked)
        activity.lineSwitch().isChecked = false
        // Read with a default of true, so a missing key would fail just as an unsaved change
        // would.
        assertFalse(activity.prefs("settings").getBoolean("line_bg_gpu_trim", true))

        // The selected tab itself must also survive recreation, as the check after recreate shows.
        tabs.getTabAt(1)!!.select()
        activity.labelled<Switch>(R.string.settings_start_on_boot).isChecked = false
        activity.labelled<Switch>(R.string.settings_dynamic_color).isChecked = false
        assertFalse(activity.prefs("startup").getBoolean("start_on_boot", true))
        assertFalse(activity.prefs("app_ui").getBoolean("dynamic", true))

        controller.recreate()
        activity = controller.get()
        assertEquals(1, activity.findViewById<TabLayout>(R.id.settings_tabs).selectedTabPosition)
        assertFalse(activity.lineSwitch().isChecked)
        assertFalse(activity.labelled<Switch>(R.string.settings_start_on_boot).isChecked)
        assertFalse(activity.labelled<Switch>(R.string.settings_dynamic_color).isChecked)
    }

    @Test
    fun refreshShowsStatusOfAnInstalledTargetAndResetGuardPutsItBackToWaiting() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before any LINE package exists, the card reports it as not installed or untrusted.
        assertTrue(activity.lineStatus().contains("not_installed_or_untrusted"))
        val apk = File(activity.cacheDir, "line.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val signer = Signature(byteArrayOf(7, 7))
        // Installs a PackageInfo whose sourceDir points to a small file and which carries one
        // signature, so the package now exists for the provider.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = line
            applicationInfo = ApplicationInfo().apply { packageName = line; sourceDir = apk.path }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        })
        // Discovery runs after the install on the provider's worker, so the refresh must wait
        // until it reports ready.
        awaitReady(activity)
        activity.labelled<Button>(R.string.settings_refresh).performClick()
        // Formatted from target_status with discovery "ready", state "waiting" and a count of 0.
        assertEquals(activity.getString(R.string.target_status, "ready", "waiting", 0), activity.lineStatus())

        // Writes the blocked state straight into LINE's status preferences, then refreshes to show
        // it.
        activity.prefs("status_$line").edit().putString("state", "guard_blocked").commit()
        activity.labelled<Button>(R.string.settings_refresh).performClick()
        assertTrue(activity.lineStatus().contains("guard_blocked"))
        activity.labelled<Button>(R.string.settings_reset_guard).performClick()
        // Resetting the guard puts the stored state back to waiting.
        assertEquals("waiting", activity.prefs("status_$line").getString("state", ""))
        awaitReady(activity)
        // After discovery is ready again, idling the main looper runs the queued main-thread work
        // before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.target_status, "ready", "waiting", 0), activity.lineStatus())
    }

    @Test
    fun licencesButtonStartsLicensesActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The licences button sits on the second tab, so that tab is selected first.
        activity.findViewById<TabLayout>(R.id.settings_tabs).getTabAt(1)!!.select()
        activity.labelled<Button>(R.string.legal_title).performClick()
        // Checks only the class named by the started intent's component; the activity is not
        // actually launched.
        assertEquals(LicensesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
