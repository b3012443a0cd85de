/*
 * Item-click listener that serves two dropdowns, chosen by kind. Kind 0 forwards a click in a
 * DropdownSpinnerPopup to its spinner: it sets the selection, performs the spinner's item click
 * when the spinner has a listener, then dismisses the popup. Any other kind handles a click in a
 * SpinnerAutoComplete's popup list. It resolves the chosen item, writes its converted text into
 * the field, passes the click to the field's own listener and dismisses the popup.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickDispatcher implements AdapterView.OnItemClickListener {
    public final byte kind;
    public Object owner;

    public ItemClickDispatcher(byte kind) {
        this.kind = kind;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (kind != 0) {
            SpinnerAutoComplete textView = (SpinnerAutoComplete) owner;
            DropdownPopup list = textView.dropdownPopup;
            Object selectedItem;
            // A negative position means no concrete row was clicked. The item then comes from the
            // list's current selection while the popup is showing, and is null otherwise.
            if (position < 0) {
                if (!list.popupWindow.isShowing()) {
                    selectedItem = null;
                } else {
                    selectedItem = list.listView.getSelectedItem();
                }
            } else {
                selectedItem = textView.getAdapter().getItem(position);
            }
            textView.setText(SpinnerAutoComplete.convertSelection(textView, selectedItem), false);
            AdapterView.OnItemClickListener listener = textView.getOnItemClickListener();
            if (listener != null) {
                // Fall back to the popup's current selection when no concrete item was clicked
                if (view == null || position < 0) {
                    // Each value is looked up on its own. With the popup hidden, the listener gets
                    // a null view, position -1 and id Long.MIN_VALUE.
                    if (!list.popupWindow.isShowing()) {
                        view = null;
                    } else {
                        view = list.listView.getSelectedView();
                    }
                    if (!list.popupWindow.isShowing()) {
                        position = -1;
                    } else {
                        position = list.listView.getSelectedItemPosition();
                    }
                    if (!list.popupWindow.isShowing()) {
                        id = Long.MIN_VALUE;
                    } else {
                        id = list.listView.getSelectedItemId();
                    }
                }
                // The listener is told the click came from the popup's listView, not from the
                // parent passed into this method.
                listener.onItemClick(list.listView, view, position, id);
            }
            // The popup is dismissed whether or not a listener exists.
            list.dismiss();
        } else {
            DropdownSpinnerPopup popup = (DropdownSpinnerPopup) owner;
            AdapterView<?> spinner = popup.spinner;
            // The selection is set before the click is performed. The id passed along is looked up
            // in the popup's adapter at that same position.
            spinner.setSelection(position);
            if (spinner.getOnItemClickListener() != null) {
                spinner.performItemClick(view, position, popup.adapter.getItemId(position));
            }
            popup.dismiss();
        }
    }
}
