/*
 * Lifecycle callback that runs ActivityInjector.inject on each activity as it is created, after
 * making sure LifecycleSupport is initialized.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityLifecycleHandler extends ActivityLifecycleAdapter {
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // A null activity throws here before any injection.
        activity.getClass();
        // Reading the field makes sure LifecycleSupport is initialized.
        int state = LifecycleSupport.state;
        ActivityInjector.inject(activity);
    }
}
