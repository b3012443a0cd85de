/*
 * Forwards action-view expand and collapse events to the delegate after converting the item
 * through the adapter, and returns the delegate's answer unchanged.
 */
package app.core;

import android.view.MenuItem;

public final class MenuItemExpandListener implements MenuItem.OnActionExpandListener {

    public MenuItemAdapter menuItemAdapter;
    public MenuItem.OnActionExpandListener delegate;
    
    @Override
    public final boolean onMenuItemActionCollapse(MenuItem item) {
        return delegate.onMenuItemActionCollapse(menuItemAdapter.adapt(item));
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem item) {
        return delegate.onMenuItemActionExpand(menuItemAdapter.adapt(item));
    }
}
