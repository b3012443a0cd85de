/*
 * Stand-in for androidx.core.view.OnApplyWindowInsetsListener, written for this project; only the
 * members the app calls.
 */
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
