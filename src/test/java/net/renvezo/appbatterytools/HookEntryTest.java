/*
 * Tests loading HookEntry through PlayHookFramework.load with a StandInFramework for the Island
 * and Link to Windows targets and for an unknown package. TestProvider is registered under
 * Targets.AUTHORITY and is shared with the other test classes through its static settings and
 * reports. load swaps in a test's settings bundle and clears the reports before each load. Results
 * are read through framework.hookCount on the hooked methods and through the report strings. Db is
 * a tiny class whose open method is named by a descriptor in the settings, so the Link to Windows
 * hooks can bind to it. The tests cover the option on and off, an unknown package, hot reload
 * retiring the hooks, and a failing hook step that undoes the step before it.
 */
package net.renvezo.appbatterytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Instrumentation;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Loads HookEntry through the framework stand-in, the way the framework does, for one package. */
@RunWith(RobolectricTestRunner.class)
// ModuleProvider answers only for targets signed by their makers' keys: a small provider answers
// here with the settings and bindings that each test gives.
public class HookEntryTest {
    /** Answers settings with the bundle a test sets and records each report as "state error". */
    public static final class TestProvider extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the tests see the same
         * bundle; each test assigns a new one.
         */
        static Bundle settings = new Bundle();
        /**
         * Final and cleared in place rather than replaced, so the tests keep comparing against the
         * same list.
         */
        static final List<String> reports = new ArrayList<>();

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // A missing error becomes the empty string, so a report reads "pkg active " with a
            // trailing space.
            if (method.equals("report")) reports.add(arg + " " + extras.getString("state") + " " + extras.getString("error", ""));
            // Any method other than settings, including report, gets an empty bundle back.
            return method.equals("settings") ? settings : Bundle.EMPTY;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The module reaches this provider only through call, so the table operations return null
         * or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A target's database class, found by the Link to Windows hooks through its descriptor. */
    public static final class Db {
        public static Db open() { return new Db(); }
        public void close() { }
    }

    /**
     * A dex method descriptor: the class type, "->", the method name, then the parameter list and
     * return type; '$' marks the nested Db.
     */
    private static final String DB_OPEN = "Lnet/renvezo/appbatterytools/HookEntryTest$Db;->open()Lnet/renvezo/appbatterytools/HookEntryTest$Db;";
    /**
     * JUnit creates a new test instance for each test method, so each test starts with a framework
     * that has no hooks.
     */
    private final StandInFramework framework = new StandInFramework();

    private HookEntry load(String packageName, Bundle settings) throws Exception {
        Robolectric.setupContentProvider(TestProvider.class, Targets.AUTHORITY);
        TestProvider.settings = settings;
        TestProvider.reports.clear();
        return PlayHookFramework.load(framework, packageName);
    }

    private static Bundle settings(boolean option) {
        Bundle settings = new Bundle();
        settings.putBoolean("enabled", true);
        settings.putString("discovery", "ready");
        settings.putBoolean("island_previews", option);
        return settings;
    }

    private static Method preview() throws NoSuchMethodException {
        return AppWidgetProviderInfo.class.getDeclaredMethod("loadPreviewImage", Context.class, int.class);
    }

    @Test
    public void targetWithOptionOnInstallsHooksAndReportsActive() throws Exception {
        load(Targets.ISLAND, settings(true));
        // One hook on the preview method when Island previews are on, and exactly one active
        // report.
        assertEquals(1, framework.hookCount(preview()));
        assertEquals(List.of(Targets.ISLAND + " active "), TestProvider.reports);
    }

    @Test
    public void optionOffReportsDisabled() throws Exception {
        load(Targets.ISLAND, settings(false));
        // With the option off, no hook is installed, but the target still reports disabled.
        assertEquals(0, framework.hookCount(preview()));
        assertEquals(List.of(Targets.ISLAND + " disabled "), TestProvider.reports);
    }

    @Test
    public void unknownPackageIsNotHooked() throws Exception {
        load("com.example.other", settings(true));
        // A package outside the targets installs no hook, not even on application start, and sends
        // no report.
        assertEquals(0, framework.hookCount(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class)));
        assertEquals(List.of(), TestProvider.reports);
    }

    @Test
    public void hotReloadRetiresTheHooks() throws Exception {
        Bundle settings = settings(true);
        settings.putBoolean("windows_database", true);
        // Turns on the database option and binds it to Db.open through the descriptor.
        settings.putString("database", DB_OPEN);
        HookEntry entry = load(Targets.WINDOWS, settings);
        Method open = Db.class.getMethod("open");
        // While hooked, the opened database is handed out again until it is closed.
        Object db = framework.invoke(open, null);
        // The same instance comes back from a second open, showing the hook reuses the held
        // database.
        assertSame(db, framework.invoke(open, null));
        // Retirement waits until no database is held.
        framework.invoke(Db.class.getMethod("close"), db);
        // hotReload gives back the entry's own context; after it, each open returns a new Db
        // because the hooks are retired.
        assertSame(entry.context, framework.hotReload(entry));
        assertNotSame(framework.invoke(open, null), framework.invoke(open, null));
    }

    @Test
    public void hookFailureIsLoggedReportedAndUndone() throws Exception {
        Bundle settings = settings(true);
        settings.putBoolean("windows_database", true);
        // Connections are enabled without their bindings, so loading fails after the database hook
        // is already installed.
        settings.putBoolean("windows_connections", true);
        // The database is found; the connection bindings are missing, so the second step fails.
        settings.putString("database", DB_OPEN);
        load(Targets.WINDOWS, settings);
        // Zero hooks on both open and close shows the database hook installed first was undone
        // when the second step failed.
        assertEquals(0, framework.hookCount(Db.class.getMethod("open")));
        assertEquals(0, framework.hookCount(Db.class.getMethod("close")));
        // The report's state is error, and its error text is the exception's simple name, a colon,
        // and its message.
        assertEquals(List.of(Targets.WINDOWS + " error IllegalStateException: Required value was null."), TestProvider.reports);
        // The failure is also logged under HookEntry.TAG with the exception attached.
        assertTrue(ShadowLog.getLogsForTag(HookEntry.TAG).stream().anyMatch(log -> log.throwable instanceof IllegalStateException));
    }
}
