/*
 * Abstract app-bar contract. Subclasses must supply visibility, title, display options, key-down
 * handling and a Context. The menu, overflow, popup, home-button and action-mode hooks default to
 * doing nothing or returning false or null, so a simple bar only overrides what it supports.
 */
package app.core;

import android.content.Context;
import android.view.KeyEvent;

public abstract class AppBarHost {
    public abstract void setVisible(boolean visible);
    public abstract boolean isShowing();

    public void setHasEmbeddedMenu(boolean hasMenu) {}

    public boolean hasExpandedActionView() {
        return false;
    }

    public void dismissPopups() {}

    public boolean canShowOverflow() {
        return false;
    }

    public boolean isOverflowShowing() {
        return false;
    }

    public void setHomeButtonEnabled(boolean enabled) {}

    public void invalidateMenu() {}

    public abstract void setTitle(CharSequence title);

    /**
     * The default returns null, meaning no action mode was started, so callers must handle a null
     * result.
     */
    public ActionMode2 startActionMode(InvalidatableCallback callback) {
        return null;
    }

    public abstract int getDisplayOptions();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public abstract Context getContext();
}
