/*
 * Plays the hook framework's part for one package, for other tests through load and from the
 * command line through play. load has StandInFramework load the module's entries, attaches a new
 * Application to a wrapper context that answers with the target's package name, then calls the
 * hooked callApplicationOnCreate and idles the main looper. play also starts the manifest's
 * provider and prints a status line each time the provider notifies its URI.
 */
package net.renvezo.appbatterytools;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Plays the hook framework's part for one package: loads the module's entry classes through the
 * stand-in from the module's entry list, then creates that package's application through the
 * hooked Instrumentation.callApplicationOnCreate, as the app process would.
 */
@RunWith(RobolectricTestRunner.class)
public final class PlayHookFramework {
    /**
     * The README command: mvn -B -q test -Dtest=PlayHookFramework -Dhook.package=PACKAGE. Starts
     * the provider that the manifest declares, loads the module into PACKAGE and prints each
     * report that reaches the provider.
     */
    @Test
    public void play() throws Exception {
        String packageName = System.getProperty("hook.package", "");
        // An empty value means the property was not given; the default is empty for exactly this
        // check.
        if (packageName.isEmpty()) throw new IllegalArgumentException("give the package with -Dhook.package=PACKAGE");
        Context base = RuntimeEnvironment.getApplication();
        ProviderInfo info = base.getPackageManager().resolveContentProvider(Targets.AUTHORITY, 0);
        // The provider class is looked up by name from the manifest entry for Targets.AUTHORITY,
        // so this starts whichever provider the manifest declares.
        Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), Targets.AUTHORITY);
        Uri uri = Uri.parse("content://" + Targets.AUTHORITY);
        // Each change notification on the authority URI triggers a status call, which prints
        // hostState, error and the released count.
        base.getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                Bundle status = base.getContentResolver().call(uri, "status", packageName, null);
                System.out.println("report " + packageName + ": " + status.getString("hostState") + " " + status.getString("error") + " released=" + status.getInt("released"));
            }
        });
        StandInFramework framework = new StandInFramework();
        HookEntry entry = load(framework, packageName);
        // A null packageName on the entry means the package is not a target; otherwise
        // hooksInstalled decides between yes and no.
        System.out.println("hooked " + packageName + ": " + (entry.packageName == null ? "no (not a target)" : entry.hooksInstalled ? "yes" : "no"));
    }

    static HookEntry load(StandInFramework framework, String packageName) throws Exception {
        Context base = RuntimeEnvironment.getApplication();
        ClassLoader loader = PlayHookFramework.class.getClassLoader();
        // Only the first module loaded is used, and it must be a HookEntry; the test class loader
        // serves both as module loader and as app loader.
        HookEntry entry = (HookEntry) framework.loadModules(loader, packageName, base.getApplicationInfo(), loader, true).get(0);
        Application app = new Application();
        // The wrapper makes the module see the target's package name, and its
        // getApplicationContext hands back the application created here.
        Context context = new ContextWrapper(base) {
            @Override public String getPackageName() { return packageName; }
            @Override public Context getApplicationContext() { return app; }
        };
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        // attach has to come first, so the application has its base context before onCreate runs.
        attach.invoke(app, context);
        // Called through the framework so that the hooks installed on callApplicationOnCreate run
        // around the call.
        framework.invoke(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class), new Instrumentation(), app);
        // Work posted on the main looper during creation runs before load returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }
}
