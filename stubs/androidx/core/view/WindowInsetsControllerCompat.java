/*
 * Stand-in for androidx.core.view.WindowInsetsControllerCompat, written for this project; only the
 * members the app calls. It works through the window's platform WindowInsetsController; while the
 * window has none, bar appearance goes through the decor view's system UI flags and hiding the ime
 * through InputMethodManager.
 */
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

@SuppressWarnings("deprecation")
public final class WindowInsetsControllerCompat {
    private final Window window;
    private final View view;

    public WindowInsetsControllerCompat(Window window, View view) {
        this.window = window;
        this.view = view;
    }

    private WindowInsetsController controller() {
        WindowInsetsController controller = window.getInsetsController();
        return controller != null ? controller : view.getWindowInsetsController();
    }

    public boolean isAppearanceLightStatusBars() {
        return isLight(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setAppearanceLightStatusBars(boolean light) {
        setLight(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public boolean isAppearanceLightNavigationBars() {
        return isLight(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        setLight(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /** Hides the given WindowInsetsCompat.Type mask; without a controller only the ime can be hidden. */
    public void hide(int types) {
        WindowInsetsController controller = controller();
        if (controller != null) {
            controller.hide(types);
            return;
        }
        // Without a controller this stub hides only the ime, through InputMethodManager; the
        // androidx class also hides status and navigation bars on that path by setting the decor
        // view's system UI flags.
        if ((types & WindowInsets.Type.ime()) != 0) {
            InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private boolean isLight(int appearance, int flag) {
        WindowInsetsController controller = controller();
        if (controller != null) {
            return (controller.getSystemBarsAppearance() & appearance) != 0;
        }
        return (window.getDecorView().getSystemUiVisibility() & flag) != 0;
    }

    private void setLight(boolean light, int appearance, int flag) {
        WindowInsetsController controller = controller();
        if (controller != null) {
            controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
    }
}
