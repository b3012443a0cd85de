/*
 * Static pass-throughs to View methods for the state description and for dispatching window
 * insets; each forwards its arguments and returns any result unchanged.
 */
package app.core;

import android.view.View;
import android.view.WindowInsets;

public abstract class ViewStateCompat {

    public static CharSequence getStateDescription(View view) {
        return view.getStateDescription();
    }

    public static void setStateDescription(View view, CharSequence charSequence) {
        view.setStateDescription(charSequence);
    }

    public static WindowInsets dispatchInsets(View view, WindowInsets windowInsets) {
        return view.dispatchApplyWindowInsets(windowInsets);
    }
}
