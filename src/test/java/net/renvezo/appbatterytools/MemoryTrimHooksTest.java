/*
 * Tests memory trims that run only when their catalogue option is switched on, loading HookEntry
 * for a target package through StandInFramework and calling the hooked platform methods by hand.
 * Each test goes through load, which publishes a settings Bundle through
 * HookEntryTest.TestProvider and empties its report list before PlayHookFramework.load creates the
 * target's application. The Robolectric main looper is then advanced with idle, so trims and
 * reports posted with a delay get to run. Assertions check whether a hook was installed at all,
 * how often Keyboard.trim ran, and the exact list of reports made since the last load.
 */
package net.renvezo.appbatterytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Looper;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The memory trims that only the catalogue's options name, driven through the framework stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemoryTrimHooksTest {
    /** The keyboard's own cache, found by the Simeji trim through its descriptors. */
    public static final class Keyboard {
        /**
         * Static because get hands out a new Keyboard on every call, so the count has to be shared
         * across instances; the first test sets it back to zero before it drives the hooks.
         */
        static int trims;
        public static Keyboard get() { return new Keyboard(); }
        public void trim() { trims++; }
    }

    /**
     * Dex type descriptor of Keyboard; the settings below append "->get()" plus this descriptor,
     * and "->trim()V", to name the getter that returns a Keyboard and the void trim method.
     */
    private static final String KEYBOARD = "Lnet/renvezo/appbatterytools/MemoryTrimHooksTest$Keyboard;";

    /**
     * The bundle always carries enabled true and discovery ready, so only the named options vary
     * between calls; options not named are simply absent from it.
     */
    private static HookEntry load(StandInFramework framework, String packageName, String... options) throws Exception {
        Bundle settings = new Bundle();
        settings.putBoolean("enabled", true);
        settings.putString("discovery", "ready");
        for (String option : options) settings.putBoolean(option, true);
        settings.putString("simeji_trim_singleton", KEYBOARD + "->get()" + KEYBOARD);
        settings.putString("simeji_trim_bg", KEYBOARD + "->trim()V");
        Robolectric.setupContentProvider(HookEntryTest.TestProvider.class, Targets.AUTHORITY);
        HookEntryTest.TestProvider.settings = settings;
        // Emptied on every load, so a test's report assertions see only what this load and the
        // calls after it produced.
        HookEntryTest.TestProvider.reports.clear();
        return PlayHookFramework.load(framework, packageName);
    }

    /**
     * idleFor moves Robolectric's clock forward and runs every main-looper task due within that
     * many seconds, including tasks posted with a delay.
     */
    private static void idle(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void simejiTrimsOnlyWhileTheKeyboardIsHidden() throws Exception {
        Method hidden = InputMethodService.class.getDeclaredMethod("onWindowHidden");
        StandInFramework off = new StandInFramework();
        load(off, Targets.SIMEJI);
        // A hook count of zero on a framework loaded without the option shows the hook is never
        // installed, not just installed and idle.
        assertEquals(0, off.hookCount(hidden));

        StandInFramework framework = new StandInFramework();
        load(framework, Targets.SIMEJI, "simeji_memory_trim");
        InputMethodService keyboard = new InputMethodService();
        Keyboard.trims = 0;
        framework.invoke(InputMethodService.class.getDeclaredMethod("onWindowShown"), keyboard);
        // Five seconds pass while the window is shown, and no trim may run in that time.
        idle(5);
        assertEquals(0, Keyboard.trims);
        // Once the window is hidden, the same five seconds produce exactly one trim.
        framework.invoke(hidden, keyboard);
        idle(5);
        assertEquals(1, Keyboard.trims);
        assertEquals(List.of(Targets.SIMEJI + " active ", Targets.SIMEJI + " active "), HookEntryTest.TestProvider.reports);
    }

    @Test
    public void backgroundAppIsTrimmedOnceItsLastActivityStops() throws Exception {
        String line = "jp.naver.line.android";
        load(new StandInFramework(), line);
        idle(5);
        // Without the option the target makes a single report, in the form package, space, state,
        // space.
        assertEquals(List.of(line + " disabled "), HookEntryTest.TestProvider.reports);

        HookEntry entry = load(new StandInFramework(), line, "line_bg_gpu_trim");
        // The activity is only built, not created; the test feeds its lifecycle to the application
        // by hand through dispatch.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        dispatch(entry.context, "dispatchActivityStarted", activity);
        idle(5);
        assertEquals(List.of(line + " active "), HookEntryTest.TestProvider.reports);
        dispatch(entry.context, "dispatchActivityStopped", activity);
        idle(5);
        // Stopping the only started activity adds a second active report after the five-second
        // idle.
        assertEquals(List.of(line + " active ", line + " active "), HookEntryTest.TestProvider.reports);
    }

    /**
     * Application's dispatch methods are not public, hence setAccessible; the invoke only works if
     * the Context passed in is itself an Application.
     */
    private static void dispatch(Context application, String name, Activity activity) throws Exception {
        Method method = Application.class.getDeclaredMethod(name, Activity.class);
        method.setAccessible(true);
        method.invoke(application, activity);
    }

    @Test
    public void islandIconCacheIsItsOwnOption() throws Exception {
        Method loadIcon = PackageItemInfo.class.getDeclaredMethod("loadIcon", PackageManager.class);
        Method preview = AppWidgetProviderInfo.class.getDeclaredMethod("loadPreviewImage", Context.class, int.class);
        StandInFramework off = new StandInFramework();
        load(off, Targets.ISLAND, "island_previews");
        // island_previews on its own leaves loadIcon unhooked, so the icon cache depends only on
        // its own option.
        assertEquals(0, off.hookCount(loadIcon));

        StandInFramework framework = new StandInFramework();
        load(framework, Targets.ISLAND, "island_image_cache");
        assertEquals(0, framework.hookCount(preview));
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The hooked call hands back a different Drawable object from the one a plain loadIcon
        // call returns.
        assertNotSame(info.loadIcon(manager), framework.invoke(loadIcon, info, manager));
        assertEquals(List.of(Targets.ISLAND + " active ", Targets.ISLAND + " active "), HookEntryTest.TestProvider.reports);
    }
}
