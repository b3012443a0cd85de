/*
 * Stand-in for androidx.activity.ComponentActivity, written for this project; only the members the
 * app calls. An Activity whose back presses go through its OnBackPressedDispatcher; with no enabled
 * callback the platform's default back handling (finishing the activity) runs.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    /** True between onStart and onStop; the dispatcher only calls this owner's callbacks then. */
    boolean started;
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> ComponentActivity.super.onBackPressed());

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
