package net.renvezo.appbatterytools;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Plays the hook framework's part for one package: loads the module's entry classes through the
 * stand-in from the module's entry list, then creates that package's application through the
 * hooked Instrumentation.callApplicationOnCreate, as the app process would.
 */
public final class PlayHookFramework {
    static HookEntry load(StandInFramework framework, String packageName) throws Exception {
        Context base = RuntimeEnvironment.getApplication();
        ClassLoader loader = PlayHookFramework.class.getClassLoader();
        HookEntry entry = (HookEntry) framework.loadModules(loader, packageName, base.getApplicationInfo(), loader, true).get(0);
        Application app = new Application();
        Context context = new ContextWrapper(base) {
            @Override public String getPackageName() { return packageName; }
            @Override public Context getApplicationContext() { return app; }
        };
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, context);
        framework.invoke(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class), new Instrumentation(), app);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }
}
