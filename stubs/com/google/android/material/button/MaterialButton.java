/*
 * Stand-in for com.google.android.material.button.MaterialButton, written for this project; only
 * the members the app calls. A platform Button that can be checkable: a click then toggles its
 * checked state, which shows in its drawable state and is reported to the toggle group holding it.
 */
package com.google.android.material.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class MaterialButton extends Button implements Checkable {
    /** The drawable state added while the button is checked. */
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /**
     * Layout params put aside while the button's size is being changed; the owner restores them
     * and clears this.
     */
    public LinearLayout.LayoutParams originalLayoutParams;
    /**
     * The width put aside with originalLayoutParams, or -2.14748365E9f (Integer.MIN_VALUE as a
     * float) when none.
     */
    public float originalWidth = Integer.MIN_VALUE;

    private boolean checkable;
    private boolean checked;
    /** The group this button is a child of, told about every checked change. */
    MaterialButtonToggleGroup group;

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.checkable});
        checkable = a.getBoolean(0, false);
        a.recycle();
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (!checkable || this.checked == checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
        if (group != null) {
            group.onButtonChecked(this, checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        if (checkable && isEnabled() && (group == null || group.mayToggle(this))) {
            toggle();
        }
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    /** Sets the background the button's own helper built. */
    public void setInternalBackground(Drawable background) {
        super.setBackground(background);
    }
}
