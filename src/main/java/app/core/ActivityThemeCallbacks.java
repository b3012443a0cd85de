/*
 * Applies the dynamic-colour overlay to each activity before it is created, when the options'
 * condition allows it for that activity.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.os.Bundle;

public final class ActivityThemeCallbacks implements Application.ActivityLifecycleCallbacks {
    public ConfigEntry options;

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        if (!options.condition.shouldApply(activity, 0)) return;
        TypedArray array = activity.obtainStyledAttributes(ThemeOverlay.attributes);
        int overlay = array.getResourceId(0, 0);
        array.recycle();
        activity.getTheme().applyStyle(overlay != 0 ? overlay : ColorDefaults.value, true);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
