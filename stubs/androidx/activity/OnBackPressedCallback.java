/*
 * Stand-in for androidx.activity.OnBackPressedCallback, written for this project; only the members
 * the app calls. A callback takes back presses from its OnBackPressedDispatcher while it is
 * enabled.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
