/*
 * Adapts action-bar calls to a Toolbar reached through decor.toolbar: title, display options,
 * context, overflow and action-view state, and key shortcuts all go through it. ensureMenu
 * installs menu callbacks once, guarded by menuCreated, and onKeyDown relies on it to get a menu.
 * hideTask is cancelled by invalidateMenu and reposted by canShowOverflow.
 */
package app.core;

import android.app.ActionBar;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

public final class ToolbarActionBar extends AppBarHost {
    public OverflowRunnable hideTask;
    public ArrayList items;
    public ToolbarDecor decor;
    public Window.Callback windowCallback;
    public boolean menuCreated, overflowVisible, resumed;

    @Override
    public final boolean canShowOverflow() {
        // Cancels any pending hideTask and reposts it for the next animation frame, so repeated
        // calls leave one pending run; always returns true.
        OverflowRunnable overflowRunnable = this.hideTask;
        this.decor.toolbar.removeCallbacks(overflowRunnable);
        this.decor.toolbar.postOnAnimation(overflowRunnable);
        return true;
    }

    @Override
    public final void setVisible(boolean visible) {
        ArrayList arrayList = this.items;
        if (visible != this.overflowVisible) {
            this.overflowVisible = visible;
            if (arrayList.size() > 0) {
                arrayList.get(0).getClass();
                SearchFilter.throwClassCast();
            }
        }
    }

    public final Menu ensureMenu() {
        ToolbarDecor toolbarDecor = this.decor;
        // Callbacks are installed only on the first call; later calls just return the toolbar's
        // current menu.
        if (!this.menuCreated) {
            MenuCallback menuCallback = new MenuCallback();
            menuCallback.owner = this;
            // The store-store fence orders the owner write before the callback is stored into the
            // toolbar, so code that sees the callback also sees its owner.
            VarHandle.storeStoreFence();
            MenuItemCallback menuItemCallback = new MenuItemCallback();
            menuItemCallback.owner = this;
            VarHandle.storeStoreFence();
            Toolbar toolbar = toolbarDecor.toolbar;
            // The pair is stored on the toolbar's N and O fields and, when its action menu view a
            // already exists, on that view's u and v fields as well.
            toolbar.N = menuCallback;
            toolbar.O = menuItemCallback;
            ActionMenuView actionMenuView = toolbar.a;
            if (actionMenuView != null) {
                actionMenuView.u = menuCallback;
                actionMenuView.v = menuItemCallback;
            }
            this.menuCreated = true;
        }
        return toolbarDecor.toolbar.getMenu();
    }

    @Override
    public final int getDisplayOptions() {
        return this.decor.displayOptions;
    }

    @Override
    public final Context getContext() {
        return this.decor.toolbar.getContext();
    }

    @Override
    public final void invalidateMenu() {
        this.decor.toolbar.removeCallbacks(this.hideTask);
    }

    @Override
    public final boolean isOverflowShowing() {
        ActionMenuView actionMenuView = this.decor.toolbar.a;
        if (actionMenuView != null) {
            PopupHelper popupHelper = actionMenuView.t;
            if (popupHelper != null && popupHelper.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isShowing() {
        // When the toolbar's M holder has an actionView, collapses it and returns true; with no
        // holder or no view, returns false and changes nothing.
        MenuHolder menuHolder = this.decor.toolbar.M;
        if (menuHolder != null) {
            ActionView actionView = menuHolder.actionView;
            if (actionView != null) {
                actionView.collapseActionView();
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            hasExpandedActionView();
        }
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Menu ensureMenu = ensureMenu();
        if (ensureMenu != null) {
            // QWERTY mode is on for every keyboard type of the event's device other than NUMERIC
            // before the shortcut lookup.
            ensureMenu.setQwertyMode(KeyCharacterMap.load(keyEvent.getDeviceId()).getKeyboardType() != KeyCharacterMap.NUMERIC);
            return ensureMenu.performShortcut(keyCode, keyEvent, 0);
        }
        return false;
    }

    @Override
    public final boolean hasExpandedActionView() {
        return this.decor.toolbar.hasExpandedActionView();
    }

    @Override
    public final void setTitle(CharSequence title) {
        ToolbarDecor toolbarDecor = this.decor;
        if (toolbarDecor.titleSet) {
            return;
        }
        Toolbar toolbar = toolbarDecor.toolbar;
        toolbarDecor.title = title;
        // The title is always stored on the decor but pushed to the toolbar only when
        // DISPLAY_SHOW_TITLE is set in displayOptions; with options 0 it is stored and not shown.
        if ((toolbarDecor.displayOptions & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
            toolbar.setTitle(title);
            if (toolbarDecor.titleSet) {
                ViewTags.applyTitle(toolbar.getRootView(), title);
            }
        }
    }
}
