/*
 * Base for popup menus: it supplies list-item click handling and width measurement, and subclasses
 * implement anchor, gravity, offsets, icons, title and dismiss listener. A click goes from the
 * list adapter back to the owning MenuBuilder, unwrapping a HeaderViewListAdapter first.
 * Action-view expand and collapse return false, and initForMenu does nothing.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

public abstract class MenuPopup implements PopupController, MenuPresenter, AdapterView.OnItemClickListener {
   public Rect bounds;

   // Returns the widest measured item, capped at maxWidth.
   public static int measureMaxItemWidth(ListAdapter adapter, Context context, int maxWidth) {
      int count = adapter.getCount();
      FrameLayout measureParent = null;
      View itemView = null;
      int maxMeasured = 0;
      int currentType = 0;

      for(int position = 0; position < count; ++position) {
         int itemViewType = adapter.getItemViewType(position);
         // Views are recycled only within one view type, so a type change drops the previous view
         // and getView must create a new one.
         if (itemViewType != currentType) {
            itemView = null;
            currentType = itemViewType;
         }

         // One FrameLayout is created lazily, only when there is at least one item, and reused as
         // the parent for every measurement.
         if (measureParent == null) {
            measureParent = new FrameLayout(context);
         }

         itemView = adapter.getView(position, itemView, measureParent);
         // measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural width.
         itemView.measure(0, 0);
         int measuredWidth = itemView.getMeasuredWidth();
         // The loop stops early once an item reaches the cap: widths 120 then 400 with maxWidth
         // 300 return 300 at the second item; an empty adapter returns 0.
         if (measuredWidth >= maxWidth) {
            return maxWidth;
         }

         if (measuredWidth > maxMeasured) {
            maxMeasured = measuredWidth;
         }
      }

      return maxMeasured;
   }

   @Override
   public final boolean expandItemActionView(ActionView item) {
      return false;
   }

   @Override
   public final void initForMenu(Context context, MenuBuilder menu) {
   }

   @Override
   public final boolean collapseItemActionView(ActionView item) {
      return false;
   }

   @Override
   public final void onItemClick(AdapterView parent, View view, int position, long id) {
      ListAdapter adapter = (ListAdapter)parent.getAdapter();
      int flags = 0;
      MenuAdapter menuAdapter;
      // Header and footer rows wrap the menu adapter, so the MenuAdapter and its builder come from
      // inside the wrapper, while getItem still uses the outer adapter.
      if (adapter instanceof HeaderViewListAdapter) {
         HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)adapter;
         menuAdapter = (MenuAdapter)headerAdapter.getWrappedAdapter();
      } else {
         menuAdapter = (MenuAdapter)adapter;
      }

      MenuBuilder builder = menuAdapter.builder;
      MenuItem item = (MenuItem)adapter.getItem(position);
      // ExpandedMenuPopup instances pass flag 4 to performItemAction; other popups pass 0.
      if (this instanceof ExpandedMenuPopup) {
         flags = 4;
      }

      builder.performItemAction(item, this, flags);
   }

   public void onMenuChanged(MenuBuilder menu) {
   }

   public abstract void setAnchorView(View anchor);

   public abstract void setForceShowIcon(boolean forceShow);

   public abstract void setGravity(int gravity);

   public abstract void setHorizontalOffset(int offset);

   public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

   public abstract void setShowTitle(boolean showTitle);

   public abstract void setVerticalOffset(int offset);
}
