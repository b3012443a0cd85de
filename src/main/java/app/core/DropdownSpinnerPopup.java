/*
 * Drives the dropdown list popup of a SpinnerView. The constructor anchors a modal, focusable
 * popup to the spinner and installs an item-click dispatcher. show() first sizes and positions the
 * popup through computeContentWidthAndOffset, which reads the popup background's padding into the
 * spinner's shared paddingRect. It then displays the list with the spinner's current selection
 * checked. On the first show it registers a global layout listener on the spinner and sets a
 * dismiss listener that is handed that layout listener.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import java.lang.invoke.VarHandle;

import net.renvezo.appbatterytools.R;

public final class DropdownSpinnerPopup extends DropdownPopup implements DropdownPopupCallback {

    public final Rect tempRect;
    public final SpinnerView spinner;
    /**
     * Typed as DropDownAdapter so measureContentWidth can measure its items when dropDownWidth is
     * -2; setAdapter casts, so passing any other ListAdapter type throws ClassCastException.
     */
    public DropDownAdapter adapter;
    public CharSequence prompt;
    /**
     * Extra shift, added to popupHorizontalOffset in left-to-right layouts and subtracted from it
     * in right-to-left ones.
     */
    public int horizontalOffset;

    public DropdownSpinnerPopup(SpinnerView spinnerView, Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.spinnerStyle, 0);
        this.tempRect = new Rect();
        this.spinner = spinnerView;
        this.anchorView = spinnerView;
        this.modal = true;
        this.popupWindow.setFocusable(true);
        // The dispatcher gets its back-reference to this popup before it is published, and the
        // store-store fence orders that write before the listener field is assigned.
        ItemClickDispatcher itemClickDispatcher = new ItemClickDispatcher((byte) 0);
        itemClickDispatcher.owner = this;
        VarHandle.storeStoreFence();
        this.itemClickListener = itemClickDispatcher;
    }

    @Override
    public final void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = (DropDownAdapter) adapter;
    }

    @Override
    public final CharSequence getPromptText() {
        return this.prompt;
    }

    @Override
    public final void setPromptText(CharSequence charSequence) {
        this.prompt = charSequence;
    }

    @Override
    public final void setHorizontalOffset(int i) {
        this.horizontalOffset = i;
    }

    /**
     * Example, left-to-right, with background padding 8 on each side, spinner width 300, spinner
     * paddings 16 and 16, dropDownWidth -1 and horizontalOffset 0: the content width is 300 - 16 -
     * 16 = 268 and the offset is 16 + 0 - 8 = 8.
     */
    public final void computeContentWidthAndOffset() {
        int paddingOffset;
        PopupWindow popupWindow = this.popupWindow;
        Drawable background = popupWindow.getBackground();
        SpinnerView spinner = this.spinner;
        Rect rect = spinner.paddingRect;
        if (background != null) {
            background.getPadding(rect);
            // Layout direction 1 is right-to-left, where the popup shifts by the background's
            // right padding; otherwise it shifts back by the left padding.
            paddingOffset = spinner.getLayoutDirection() == 1 ? rect.right : -rect.left;
        } else {
            paddingOffset = 0;
            // With no background the shared rect is zeroed, so the wrap-content cap below falls
            // back to the full display width.
            rect.right = 0;
            rect.left = 0;
        }
        int paddingLeft = spinner.getPaddingLeft();
        int paddingRight = spinner.getPaddingRight();
        int spinnerWidth = spinner.getWidth();
        int dropDownWidth = spinner.dropDownWidth;
        // -2 wraps the content (capped to the screen), -1 matches the spinner, anything else is a fixed width
        if (dropDownWidth == -2) {
            int measuredWidth = spinner.measureContentWidth(this.adapter, popupWindow.getBackground());
            // The cap is the display width minus both background paddings, e.g. 1080 - 8 - 8 =
            // 1064 px, and the measured width is lowered to it if larger.
            int screenWidth = spinner.getContext().getResources().getDisplayMetrics().widthPixels - rect.left;
            int maxWidth = screenWidth - rect.right;
            if (measuredWidth > maxWidth) {
                measuredWidth = maxWidth;
            }
            // A wrapped width is never narrower than the spinner's inner width, spinnerWidth minus
            // both paddings.
            setContentWidth(Math.max(measuredWidth, (spinnerWidth - paddingLeft) - paddingRight));
        } else if (dropDownWidth == -1) {
            setContentWidth((spinnerWidth - paddingLeft) - paddingRight);
        } else {
            setContentWidth(dropDownWidth);
        }

        int layoutDirection = spinner.getLayoutDirection();
        // Right-to-left example with popupWidth 268 and the numbers above: (300 - 16) - 268 - 0 +
        // 8 = 24, which aligns the popup's right edge with the spinner's content.
        this.popupHorizontalOffset = layoutDirection == 1 ? ((spinnerWidth - paddingRight) - this.popupWidth) - this.horizontalOffset + paddingOffset : paddingLeft + this.horizontalOffset + paddingOffset;
    }

    @Override
    public final void show(int textDirection, int textAlignment) {
        PopupWindow popupWindow = this.popupWindow;
        // Sampled before showPopup so the listeners at the end are attached only when the popup
        // was not already visible, not on every re-show.
        boolean isShowing = popupWindow.isShowing();
        computeContentWidthAndOffset();
        // Mode 2 is PopupWindow.INPUT_METHOD_NOT_NEEDED, so the popup does not interact with the
        // soft keyboard.
        popupWindow.setInputMethodMode(2);
        showPopup();
        PopupListView listView = this.listView;
        // Mode 1 is ListView.CHOICE_MODE_SINGLE, which lets setItemChecked below mark just the
        // spinner's selected row.
        listView.setChoiceMode(1);
        listView.setTextDirection(textDirection);
        listView.setTextAlignment(textAlignment);
        SpinnerView spinner = this.spinner;
        int selectedItemPosition = spinner.getSelectedItemPosition();
        // Re-read after showPopup, and the selection is applied only when the popup is really
        // showing with a list.
        PopupListView currentListView = this.listView;
        if (popupWindow.isShowing() && currentListView != null) {
            currentListView.setListSelectionHidden(false);
            currentListView.setSelection(selectedItemPosition);
            if (currentListView.getChoiceMode() != 0) {
                currentListView.setItemChecked(selectedItemPosition, true);
            }
        }
        // On first show, track layout changes of the spinner until the popup is dismissed
        if (!isShowing) {
            ViewTreeObserver viewTreeObserver = spinner.getViewTreeObserver();
            if (viewTreeObserver != null) {
                LayoutListener layoutListener = new LayoutListener((byte) 1);
                layoutListener.owner = this;
                VarHandle.storeStoreFence();
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
                // The dismiss listener gets both this popup and the layout listener registered
                // just above.
                PopupDismissListener popupDismissListener = new PopupDismissListener();
                popupDismissListener.popup = this;
                popupDismissListener.listener = layoutListener;
                VarHandle.storeStoreFence();
                popupWindow.setOnDismissListener(popupDismissListener);
            }
        }
    }
}
