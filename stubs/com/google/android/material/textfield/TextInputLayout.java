/*
 * Stand-in for com.google.android.material.textfield.TextInputLayout, written for this project;
 * only the members the app calls. A vertical LinearLayout around one EditText. There is no floating
 * label: the layout's android:hint is shown as the field's own hint while the field has none.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    private EditText editText;
    private CharSequence hint;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        hint = a.getText(0);
        a.recycle();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (editText == null && child instanceof EditText field) {
            editText = field;
            updateLabelState(false, true);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    /** Refreshes the field's background for the current state. */
    public void updateEditTextBackground() {
        if (editText != null) {
            editText.refreshDrawableState();
        }
    }

    /**
     * Updates the label: the layout's hint goes onto a field that has no hint of its own. There is
     * no label animation, so neither flag changes the result.
     */
    public void updateLabelState(boolean animate, boolean force) {
        if (editText != null && hint != null && editText.getHint() == null) {
            editText.setHint(hint);
        }
    }

    /** Updates the box for the field's focus and enabled state. */
    public void updateTextInputBoxState() {
        refreshDrawableState();
        invalidate();
    }
}
