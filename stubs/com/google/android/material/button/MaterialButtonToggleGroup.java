/*
 * Stand-in for com.google.android.material.button.MaterialButtonToggleGroup, written for this
 * project; only the members the app calls. A horizontal LinearLayout whose MaterialButton children
 * become checkable. With single selection (the default here, or app:singleSelection) checking one
 * button unchecks the others; with selection required (the default here, or
 * app:selectionRequired) a click cannot uncheck the last checked button. Every checked change is
 * reported to the OnButtonCheckedListeners: the unchecks first, then the check.
 */
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MaterialButtonToggleGroup extends LinearLayout {
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final ArrayList<OnButtonCheckedListener> listeners = new ArrayList<>();
    private boolean singleSelection = true;
    private boolean selectionRequired = true;

    public MaterialButtonToggleGroup(Context context) {
        this(context, null);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("singleSelection".equals(name)) {
                    singleSelection = attrs.getAttributeBooleanValue(i, singleSelection);
                } else if ("selectionRequired".equals(name)) {
                    selectionRequired = attrs.getAttributeBooleanValue(i, selectionRequired);
                }
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof MaterialButton button) {
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            button.setCheckable(true);
            button.group = this;
            if (button.isChecked()) {
                onButtonChecked(button, true);
            }
        }
    }

    /** Checks the child button with this id; an id of no child button changes nothing. */
    public void check(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MaterialButton button && child.getId() == id) {
                button.setChecked(true);
                return;
            }
        }
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    public void clearOnButtonCheckedListeners() {
        listeners.clear();
    }

    /** Whether a click may toggle the button: not when it is the last checked one and one is required. */
    boolean mayToggle(MaterialButton button) {
        if (!selectionRequired || !button.isChecked()) {
            return true;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != button && child instanceof MaterialButton other && other.isChecked()) {
                return true;
            }
        }
        return false;
    }

    void onButtonChecked(MaterialButton button, boolean checked) {
        if (checked && singleSelection) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != button && child instanceof MaterialButton other) {
                    other.setChecked(false);
                }
            }
        }
        for (OnButtonCheckedListener listener : new ArrayList<>(listeners)) {
            listener.onButtonChecked(this, button.getId(), checked);
        }
    }
}
