/*
 * A popup menu list that tracks which menu item lies under the pointer and reports hover exit and
 * enter pairs to an optional listener. The menu adapter may be wrapped in a HeaderViewListAdapter,
 * so both hover and key handling unwrap it and allow for header rows. expandKey clicks a selected
 * item that has a submenu. collapseKey clears the selection and closes the menu. The key fields
 * are bytes, so a key code outside -128..127 never matches them.
 */
package app.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;

public final class MenuListView extends PopupListView {
    public ItemHoverListener hoverListener;
    public MenuItemEntry hoveredItem;
    public byte expandKey;
    public byte collapseKey;

    public MenuListView(Context context, boolean hijackFocus) {
        super(context, hijackFocus);
    }

    @Override // android.view.View
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        int pointToPosition;
        if (this.hoverListener != null) {
            MenuItemEntry item = null;
            ListAdapter listAdapter = getAdapter();
            int headersCount;
            MenuAdapter menuAdapter;
            // Positions reported by the list count header rows, so the header count is taken here
            // and subtracted later.
            if (listAdapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listAdapter;
                headersCount = headerAdapter.getHeadersCount();
                menuAdapter = (MenuAdapter) headerAdapter.getWrappedAdapter();
            } else {
                menuAdapter = (MenuAdapter) listAdapter;
                headersCount = 0;
            }
            if (motionEvent.getAction() != MotionEvent.ACTION_HOVER_EXIT && (pointToPosition = pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY())) != -1 && (pointToPosition -= headersCount) >= 0 && pointToPosition < menuAdapter.getCount()) {
                // An item is chosen only when the event is not an exit, lands on a row, is not a
                // header and falls within the adapter's count. With one header, position 3 maps to
                // item 2.
                item = menuAdapter.getItem(pointToPosition);
            }
            // Items are compared by identity. Exit fires for the old item before enter fires for
            // the new one, and hoveredItem is updated in between.
            MenuItemEntry previousItem = this.hoveredItem;
            if (previousItem != item) {
                MenuModel menu = menuAdapter.menu;
                if (previousItem != null) {
                    hoverListener.onItemHoverExit(menu, previousItem);
                }
                this.hoveredItem = item;
                if (item != null) {
                    hoverListener.onItemHoverEnter(menu, item);
                }
            }
        }
        // Hover handling always continues to the superclass, whether or not a listener is set.
        return super.onHoverEvent(motionEvent);
    }

    @Override // android.widget.ListView, android.widget.AbsListView, android.view.View
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        ListMenuItemView listMenuItemView = (ListMenuItemView) getSelectedView();
        if (listMenuItemView == null || keyCode != this.expandKey) {
            if (listMenuItemView != null && keyCode == this.collapseKey) {
                // Clearing the selection before closing leaves no highlighted row behind.
                setSelection(-1);
                ListAdapter adapter = getAdapter();
                (adapter instanceof HeaderViewListAdapter
                        ? (MenuAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter()
                        : (MenuAdapter) adapter).menu.close(false);
                return true;
            }
        } else {
            // The expand key is consumed even when the item is disabled or has no submenu. The
            // click is performed only when both checks pass.
            if (listMenuItemView.isEnabled() && listMenuItemView.getItemData().hasSubMenu()) {
                performItemClick(listMenuItemView, getSelectedItemPosition(), getSelectedItemId());
            }
            return true;
        }
        // Reached for any other key, or when no row is selected.
        return super.onKeyDown(keyCode, event);
    }

    public void setHoverListener(ItemHoverListener listener) {
        this.hoverListener = listener;
    }
}
