/*
 * Decides whether the dynamic-colour overlay is applied to an activity being created with the
 * given theme resource.
 */
package app.core;

import android.app.Activity;

public interface Attachable {
    boolean shouldApply(Activity activity, int theme);
}
