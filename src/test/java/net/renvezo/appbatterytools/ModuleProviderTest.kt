/*
 * Tests ModuleProvider's call methods configure, status, report and reset through the content
 * resolver. Target packages are installed on the shadow package manager with a signature, a uid
 * and an APK file built by TestApks. Discovery runs on the provider's worker pool, so status
 * answers "preparing" until it finishes, and awaitDiscovery polls until it does. ShadowBinder
 * switches the calling uid so that a call appears to come from the target app. The last test calls
 * runPrepare directly on an AppSlot and checks the bindings it caches.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import app.core.AppSlot
import app.core.CacheResult
import app.core.ContentIdentity
import app.core.KnownApps
import io.github.libxposed.api.StandInFramework
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModuleProviderTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * start registers the provider under this URI's authority, so every contentResolver call made
     * through it reaches that provider.
     */
    private val uri = Uri.parse("content://net.renvezo.appbatterytools.module")
    private lateinit var provider: ModuleProvider

    @Before
    fun start() {
        // A new provider for each test, so discovery state from one test does not carry over into
        // the next.
        provider = Robolectric.setupContentProvider(ModuleProvider::class.java, uri.authority)
    }

    /**
     * The !! turns a null result into an exception; every method these tests call answers with a
     * Bundle.
     */
    private fun call(method: String, arg: String?, extras: Bundle? = null) = app.contentResolver.call(uri, method, arg, extras)!!

    private fun bundle(vararg pairs: Pair<String, Any>) = Bundle().apply {
        // Booleans go in as booleans and everything else as strings, so "yes" reaches configure as
        // a String, which configure must refuse.
        pairs.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }
    }

    /** Installs a target app signed by some key, whose APK is the given file. */
    private fun install(packageName: String, apk: File, uid: Int) {
        // Shadow.newInstanceOf creates the SigningInfo, whose signatures are then set on its
        // shadow.
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature("308201")))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            signingInfo = signing
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; sourceDir = apk.path; this.uid = uid }
        })
        // Mapping the uid to the package lets the provider connect a report's calling uid to this
        // target.
        shadowOf(app.packageManager).setPackagesForUid(uid, packageName)
    }

    private fun awaitDiscovery(packageName: String): Bundle {
        // Up to 200 polls of 25 ms, about five seconds; the first status that is no longer
        // "preparing" is returned, whatever its state.
        repeat(200) {
            val status = call("status", packageName)
            if (status.getString("discovery") != "preparing") return status
            Thread.sleep(25)
        }
        error("discovery did not finish")
    }

    @Test
    fun configureStoresKnownBooleanOptionsOnly() {
        call("configure", null, bundle("line_bg_gpu_trim" to false, "island_previews" to true))
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertFalse(settings.getBoolean("line_bg_gpu_trim", true))
        assertTrue(settings.getBoolean("island_previews", false))
        // An unknown key or a non-Boolean value refuses the whole bundle.
        assertThrows(IllegalArgumentException::class.java) { call("configure", null, bundle("line_bg_gpu_trim" to true, "unknown" to true)) }
        assertThrows(IllegalArgumentException::class.java) { call("configure", null, bundle("line_bg_gpu_trim" to "yes")) }
        // Still false from the first call: a refused bundle writes nothing, not even its valid
        // keys.
        assertFalse(settings.getBoolean("line_bg_gpu_trim", true))
    }

    @Test
    fun statusReportAndResetOfAnInstalledTarget() {
        val line = "jp.naver.line.android"
        install(line, TestApks.apk(File(app.cacheDir, "line.apk"), TestApks.type("Lcom/example/Main;", "Ljava/lang/Object;")), 10123)
        // The worker is held busy, so the first status finds the discovery still pending.
        val latch = CountDownLatch(1)
        ReflectionHelpers.getField<ThreadPoolExecutor>(provider, "worker").execute { latch.await() }
        val pending = call("status", line)
        assertEquals("preparing", pending.getString("discovery"))
        assertFalse(pending.getBoolean("ready"))
        // Releasing the latch lets the pending discovery run on the worker.
        latch.countDown()
        val ready = awaitDiscovery(line)
        assertEquals("ready", ready.getString("discovery"))
        // The contract and the APK path both come back in status once discovery is ready;
        // hostState stays "waiting" until the app itself reports.
        assertEquals("android-bg-gpu-trim", ready.getString("contract"))
        assertEquals(File(app.cacheDir, "line.apk").path, ready.getString("apk"))
        assertEquals("waiting", ready.getString("hostState"))

        // The target app reports from its own uid; the state is stored and shown by status.
        ShadowBinder.setCallingUid(10123)
        // released is added with putInt because bundle only produces strings and booleans.
        call("report", line, bundle("state" to "guard_blocked", "error" to "boom").apply { putInt("released", 3) })
        // A state the provider does not know, such as "sleeping", is refused.
        assertThrows(IllegalArgumentException::class.java) { call("report", line, bundle("state" to "sleeping")) }
        ShadowBinder.setCallingUid(Process.myUid())
        val reported = call("status", line)
        assertEquals("guard_blocked", reported.getString("hostState"))
        assertEquals("boom", reported.getString("error"))
        assertEquals(3, reported.getInt("released"))

        // reset answers with a positive epoch and starts discovery again; the later status carries
        // the same epoch, and searches is 2, the first discovery plus this one.
        val epoch = call("reset", line).getLong(ModuleProvider.KEY_RESET_EPOCH)
        assertTrue(epoch > 0)
        val reset = awaitDiscovery(line)
        assertEquals("waiting", reset.getString("hostState"))
        assertEquals(epoch, reset.getLong("reset_epoch"))
        assertEquals("ready", reset.getString("discovery"))
        assertEquals(2, reset.getInt("searches"))
    }

    @Test
    fun configureReachesTheRunningTarget() {
        val line = "jp.naver.line.android"
        install(line, TestApks.apk(File(app.cacheDir, "line.apk"), TestApks.type("Lcom/example/Main;", "Ljava/lang/Object;")), 10123)
        awaitDiscovery(line)
        // Loading the hook in this process makes the target report, and status then shows
        // "active".
        PlayHookFramework.load(StandInFramework(), line)
        assertEquals("active", call("status", line).getString("hostState"))
        // Off should give "disabled" and on "active"; the main looper is idled so the change
        // reaches the loaded hook before status is read.
        for ((on, state) in listOf(false to "disabled", true to "active")) {
            call("configure", null, bundle("line_bg_gpu_trim" to on))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(state, call("status", line).getString("hostState"))
        }
    }

    @Test
    fun packagesThatAreNotTargetsOrNotTheCallersAreRefused() {
        // A package that is not a target is refused with IllegalStateException by both status and
        // reset.
        assertThrows(IllegalStateException::class.java) { call("status", "com.example.other") }
        assertThrows(IllegalStateException::class.java) { call("reset", "com.example.other") }
        // The APK file does not exist; the refusals below come before any discovery work.
        install("jp.naver.line.android", File(app.cacheDir, "missing.apk"), 10123)
        ShadowBinder.setCallingUid(10999)
        // Uid 10999 is mapped to no package, so its report for the target is refused.
        assertThrows(IllegalStateException::class.java) { call("report", "jp.naver.line.android", bundle("state" to "active")) }
        assertThrows(IllegalArgumentException::class.java) { call("configure", null, bundle("line_bg_gpu_trim" to false)) }
    }

    @Test
    fun digiPoliceDiscoveryNamesTheMembersOfTheApk() {
        val apk = TestApks.digiPolice(File(app.cacheDir, "digipolice.apk"))
        val target = KnownApps.findByPackage("jp.co.dawncorp.DigiPolice")
        val slot = AppSlot()
        // The flag is set before the call and checked afterwards, so runPrepare has to clear a
        // flag that someone else set.
        slot.preparing.set(true)
        ModuleProvider.runPrepare(provider, target, ContentIdentity("g1", apk.path, arrayListOf(apk.path)), slot)
        // The cached pair's second element is the CacheResult.
        val result = slot.cached!!.second as CacheResult
        assertEquals("ready", result.state)
        // The bindings name the classes and members found in the generated APK, plus the APK's own
        // path.
        assertEquals(
            mapOf(
                "area_guard" to "unreviewed", "service" to "com.example.area.AreaService", "client" to "com.example.gms.Client",
                "register" to "requestLocationUpdates", "remove" to "removeLocationUpdates", "callback" to "com.example.area.AreaCallback",
                "task" to "com.google.android.gms.tasks.Task", "apk" to apk.path,
            ),
            result.bindings,
        )
        assertFalse(slot.preparing.get())
    }
}
