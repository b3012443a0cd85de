/*
 * Stand-in for androidx.core.view.ViewCompat, written for this project; only the members the app
 * calls. Both go straight to the platform View methods.
 */
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {
    private ViewCompat() {
    }

    /**
     * Installs the listener as the view's platform insets listener; the insets it returns are the
     * ones the view then applies. A null result counts as fully consumed insets.
     */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsetsCompat result = listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets, v));
            return result == null ? WindowInsets.CONSUMED : result.toWindowInsets();
        });
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
