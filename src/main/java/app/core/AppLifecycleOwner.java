/*
 * A process-wide singleton exposing a lifecycle registry. The static initializer sets both
 * first-event flags, creates the registry bound to the singleton and builds a dispatcher task
 * targeting it. The counts and handler keep their defaults of zero and null.
 */
package app.core;

import android.os.Handler;

import java.lang.invoke.VarHandle;

public final class AppLifecycleOwner implements LifecycleProvider {
    public static final AppLifecycleOwner INSTANCE = new AppLifecycleOwner();
    public InitTask dispatcher;
    public boolean firstStart;
    public Handler handler;
    public androidx.lifecycle.a registry;
    public int resumedCount;
    public int startedCount;
    public boolean firstResume;

    static {
        AppLifecycleOwner appLifecycleOwner = INSTANCE;
        appLifecycleOwner.firstStart = true;
        appLifecycleOwner.firstResume = true;
        appLifecycleOwner.registry = new androidx.lifecycle.a(appLifecycleOwner);
        InitTask dispatcher = new InitTask((byte) 12);
        dispatcher.target = appLifecycleOwner;
        // Orders the write of the target before the dispatcher reference is published, so another
        // thread that reads dispatcher finds its target set.
        VarHandle.storeStoreFence();
        appLifecycleOwner.dispatcher = dispatcher;
        // Keeps the dispatcher store from moving past any writes that follow initialization.
        VarHandle.storeStoreFence();
    }

    @Override // app.core.LifecycleProvider
    public final ActionCallback getLifecycle() {
        return registry;
    }
}
