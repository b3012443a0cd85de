/*
 * Frees the app's memory while it is in the background. An ActivityLifecycleObserver keeps the
 * started activities in activities; when none is left, pendingCheck runs after a delay and trims
 * only if still none is started and no window is visible, then calls trimCallback. Retiring the
 * hook framework's session runs its teardown, DeferredHookTask kind 0.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import kotlin.jvm.functions.Function0;

public final class ForegroundTracker {
    public final HookFramework framework;
    public final Context context;
    public final HookErrorHandler errorHandler;
    public final Function0 trimCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Set activities = Collections.newSetFromMap(new WeakHashMap());
    public final PendingWorkRunnable pendingCheck = new PendingWorkRunnable((byte) 0);
    /** Hook handles that the teardown undoes; this tracker follows activities without adding any. */
    public final ArrayList hookHandles = new ArrayList();
    public volatile boolean stopped;

    public ForegroundTracker(HookFramework framework, Context context, HookErrorHandler errorHandler, Function0 trimCallback) {
        this.framework = framework;
        this.context = context;
        this.errorHandler = errorHandler;
        this.trimCallback = trimCallback;
        pendingCheck.tracker = this;
    }

    /** Follows the activities from now on; an app that starts with none is checked too. */
    public final void start() {
        Application application = (Application) context.getApplicationContext();
        ActivityLifecycleObserver observer = new ActivityLifecycleObserver();
        observer.tracker = this;
        application.registerActivityLifecycleCallbacks(observer);
        framework.tasks.add(new DeferredHookTask((byte) 0, this, application, observer));
        update();
    }

    public final void onActivityGone() {
        if (activities.isEmpty()) update();
    }

    /** Schedules the check anew, 4 s out. */
    public final void update() {
        handler.removeCallbacks(pendingCheck);
        if (!stopped) handler.postDelayed(pendingCheck, 4000L);
    }
}
