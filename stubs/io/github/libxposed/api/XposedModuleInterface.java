/*
 * Stand-in for the hook framework's XposedModuleInterface (libxposed API), written for this
 * project; only the members the module calls. An entry class listed in
 * META-INF/xposed/java_init.list extends XposedInterfaceWrapper, implements this interface and has
 * a constructor (XposedInterface base, ModuleLoadedParam param); see StandInFramework.loadModules.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    /** Given to the entry's constructor. */
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    /** Given to onPackageLoaded for each app package loaded into the process. */
    interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    /** Given to onHotReloading; the module stores what its next instance should get back. */
    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }

    default void onHotReloading(HotReloadingParam param) {
    }
}
