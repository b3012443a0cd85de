/*
 * Forwards an action provider's visibility change to the owning menu. It marks the menu's items
 * stale and tells the menu they changed, and ignores the event when no owner is set.
 */
package app.core;

import android.view.ActionProvider;

public final class ActionProviderVisibilityListener implements ActionProvider.VisibilityListener {
    public ConfigEntry owner;
    public ActionProvider provider;

    @Override
    public final void onActionProviderVisibilityChanged(boolean isVisible) {
        ConfigEntry configEntry = this.owner;
        if (configEntry != null) {
            MenuHost menu = ((ActionView) configEntry.target).menu;
            menu.itemsStale = true;
            menu.onItemsChanged(true);
        }
    }
}
