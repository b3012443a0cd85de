/*
 * Exercises the crash guard by loading the module again and again through the framework, each time
 * under a new pid so that each load counts as a new process of the Island target. setUp registers
 * the shared test provider with Island previews on and clears its reports. start then sets the
 * pid, makes a new framework and loads the module, and hooks counts the preview hooks of the
 * latest load. Results are read both from that count and from the "package state " strings the
 * provider records. One test shows a fourth start blocked until a newer reset epoch arrives, and
 * the other shows a healthy run clearing earlier crashes.
 */
package net.renvezo.appbatterytools;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

/** CrashGuard through HookEntry: each load is a new process of the target, as after a crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    /**
     * Replaced on each start, so hooks() counts only the hooks of the most recent load.
     */
    private StandInFramework framework;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(HookEntryTest.TestProvider.class, Targets.AUTHORITY);
        HookEntryTest.TestProvider.settings = new Bundle();
        HookEntryTest.TestProvider.settings.putBoolean("enabled", true);
        HookEntryTest.TestProvider.settings.putString("discovery", "ready");
        HookEntryTest.TestProvider.settings.putBoolean("island_previews", true);
        // reports is a static list shared with the other test classes, so it must be emptied
        // before each test.
        HookEntryTest.TestProvider.reports.clear();
    }

    /** Starts the target in process pid; the process before it ended without being marked healthy. */
    private HookEntry start(int pid) throws Exception {
        ShadowProcess.setPid(pid);
        framework = new StandInFramework();
        return PlayHookFramework.load(framework, Targets.ISLAND);
    }

    private int hooks() throws Exception {
        // Island previews hook this method, so its hook count shows whether the module hooked the
        // target.
        Method preview = AppWidgetProviderInfo.class.getDeclaredMethod("loadPreviewImage", Context.class, int.class);
        return framework.hookCount(preview);
    }

    private static List<String> reports(String... states) {
        List<String> reports = new java.util.ArrayList<>();
        // Matches the provider's "arg state error" format with no error, so each entry ends in a
        // space, e.g. "pkg active ".
        for (String state : states) reports.add(Targets.ISLAND + " " + state + " ");
        return reports;
    }

    @Test
    public void thirdCrashBlocksTheHooksUntilANewerResetEpoch() throws Exception {
        // The looper is never idled between these loads, so no run is marked healthy; all three
        // still report active.
        for (int pid = 1; pid <= 3; pid++) start(pid);
        HookEntry entry = start(4);
        // The fourth start finds three unhealthy runs before it and installs no hook, reporting
        // guard_blocked instead.
        assertEquals(0, hooks());
        assertEquals(reports("active", "active", "active", "guard_blocked"), HookEntryTest.TestProvider.reports);
        // The provider's reset saves a newer epoch and notifies the observers.
        HookEntryTest.TestProvider.settings.putLong("reset_epoch", 1L);
        // After the notice, idling the main looper lets the observer run, which hooks the target
        // again and adds an active report.
        entry.context.getContentResolver().notifyChange(ModuleProvider.URI, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hooks());
        assertEquals("active", last());
    }

    @Test
    public void healthyRunClearsTheCrashes() throws Exception {
        for (int pid = 1; pid <= 3; pid++) start(pid);
        // Idling for the healthy delay marks the third run healthy, so the next three loads start
        // from no crashes and all hook.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HookEntry.HEALTHY_AFTER_MS));
        for (int pid = 4; pid <= 6; pid++) start(pid);
        assertEquals(1, hooks());
        assertEquals(Collections.nCopies(6, Targets.ISLAND + " active "), HookEntryTest.TestProvider.reports);
    }

    private static String last() {
        List<String> reports = HookEntryTest.TestProvider.reports;
        // "pkg active ".split(" ") gives ["pkg", "active"] because String.split drops trailing
        // empty strings, so index 1 is the state.
        return reports.get(reports.size() - 1).split(" ")[1];
    }
}
