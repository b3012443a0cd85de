/*
 * Stand-in for androidx.appcompat.view.menu.ListMenuItemView, written for this project; only the
 * members the app calls. One row of a popup menu list, showing the title of the menu item it was
 * initialised with.
 */
package androidx.appcompat.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListMenuItemView extends LinearLayout {
    private MenuItem itemData;
    private TextView title;

    public ListMenuItemView(Context context) {
        super(context);
    }

    public ListMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(MenuItem item, int menuType) {
        itemData = item;
        if (title == null) {
            title = new TextView(getContext());
            addView(title);
        }
        title.setText(item.getTitle());
        setEnabled(item.isEnabled());
        setVisibility(item.isVisible() ? VISIBLE : GONE);
    }

    public MenuItem getItemData() {
        return itemData;
    }
}
