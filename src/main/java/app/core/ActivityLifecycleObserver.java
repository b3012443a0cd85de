/*
 * Keeps a ForegroundTracker's set of live activities in step with the activity lifecycle. A
 * started or resumed activity is added to the set, and any check still queued on the tracker's
 * handler is cancelled. A stopped or destroyed activity is removed, and the tracker is told that
 * one has gone. The tracker field must be set before the first callback arrives.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    public ForegroundTracker tracker;

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        ForegroundTracker tracker = this.tracker;
        tracker.activities.remove(activity);
        tracker.onActivityGone();
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ForegroundTracker tracker = this.tracker;
        tracker.activities.add(activity);
        // Dropping the queued check here means a check posted when an earlier activity left will
        // not run once an activity is visible again.
        tracker.handler.removeCallbacks(tracker.pendingCheck);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ForegroundTracker tracker = this.tracker;
        tracker.activities.add(activity);
        tracker.handler.removeCallbacks(tracker.pendingCheck);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        ForegroundTracker tracker = this.tracker;
        tracker.activities.remove(activity);
        tracker.onActivityGone();
    }
}
