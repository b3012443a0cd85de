/*
 * Returns the activity's OnBackInvokedDispatcher, a platform API missing on older Android
 * releases, so callers must check the SDK level before calling it.
 */
package app.core;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatcherCompat {
    public static OnBackInvokedDispatcher getBackDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
