/*
 * Turns a click into a menu item selection on the window callback with feature id 0, but only when
 * a callback exists and the menu has been prepared.
 */
package app.core;

import android.view.View;
import android.view.Window;

public final class MenuItemClickListener implements View.OnClickListener {
    public ToolbarDecor menuHost;
    public NavMenuItem item;

    @Override
    public final void onClick(View view) {
        Window.Callback callback = menuHost.windowCallback;
        if (callback != null && menuHost.menuPrepared) {
            callback.onMenuItemSelected(0, item);
        }
    }
}
