/*
 * Single-method hook that takes a KeyEvent and returns a boolean.
 */
package app.core;

import android.view.KeyEvent;

public interface KeyDispatchHook {
    boolean superDispatchKeyEvent(KeyEvent event);
}
