/*
 * When the dropdown popup closes, removes the layout listener from the spinner's view tree
 * observer, so the listener stops getting global layout callbacks after dismissal.
 */
package app.core;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public DropdownLayoutListener listener;
    public DropdownSpinnerPopup popup;

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        ViewTreeObserver viewTreeObserver = this.popup.spinner.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.removeGlobalOnLayoutListener(this.listener);
        }
    }
}
