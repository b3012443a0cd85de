/*
 * Stand-in for androidx.core.view.WindowInsetsCompat, written for this project; only the members
 * the app calls. It wraps platform WindowInsets. The compat type bits are the platform's
 * WindowInsets.Type bits (status bars 1, navigation bars 2, caption bar 4, ime 8, ..., display
 * cutout 128, system overlays 512), so a mask is handed to the platform unchanged.
 */
package androidx.core.view;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsCompat {
    public static final class Type {
        private Type() {
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }
    }

    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        return new WindowInsetsCompat(insets);
    }

    public Insets getInsets(int typeMask) {
        return insets.getInsets(typeMask);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }
}
