/*
 * Stand-in for the hook framework's XposedInterfaceWrapper (libxposed API), written for this
 * project; only the members the module calls. It forwards every call to the framework it wraps.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public class XposedInterfaceWrapper implements XposedInterface {
    private final XposedInterface base;

    public XposedInterfaceWrapper(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }
}
