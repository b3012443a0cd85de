/*
 * Forwards a popup's dismissal to owner.dismiss(); owner must be set first.
 */
package app.core;

import android.widget.PopupWindow;

public final class PopupDismissForwarder implements PopupWindow.OnDismissListener {
    public PopupController2 owner;

    @Override
    public final void onDismiss() {
        owner.dismiss();
    }
}
