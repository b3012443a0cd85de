/*
 * Stand-in for com.google.android.material.tabs.TabLayout, written for this project; only the
 * members the app calls. A horizontal strip of clickable tab views inside a HorizontalScrollView.
 * Clicking a tab, or Tab.select, selects it: the listeners get onTabUnselected for the tab left and
 * onTabSelected for the new one, or onTabReselected when it was already selected. The first tab
 * added is selected. An indicator line is drawn under the selected tab, as wide as the tab or, with
 * tabIndicatorFullWidth false, as its text. MODE_FIXED shares the width evenly between the tabs;
 * MODE_SCROLLABLE gives each tab its own width and lets the strip scroll.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final TabLayout parent;
        private final TextView view;
        private CharSequence text;
        private int position = -1;

        Tab(TabLayout parent, TextView view) {
            this.parent = parent;
            this.view = view;
            view.setOnClickListener(v -> select());
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            view.setText(text);
            view.setContentDescription(text);
            return this;
        }

        public Tab setText(int resId) {
            return setText(parent.getResources().getText(resId));
        }

        public CharSequence getText() {
            return text;
        }

        /** The index in the tab layout, or -1 before the tab is added. */
        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }

        public boolean isSelected() {
            return parent.selected == this;
        }
    }

    private final LinearLayout strip;
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final ColorStateList textColors;
    private final float density;
    private Tab selected;
    private int mode = MODE_FIXED;
    private boolean indicatorFullWidth = true;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // This stub reads no TabLayout XML attributes such as app:tabMode, app:tabIndicatorColor
        // or app:tabIndicatorFullWidth, so every layout starts in MODE_FIXED with a full-width
        // indicator in the accent colour. Material's TabLayout takes these values from the layout.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent, android.R.attr.textColorSecondary});
        int accent = a.getColor(0, 0xFF000000);
        int normal = a.getColor(1, 0xFF757575);
        a.recycle();
        indicatorPaint.setColor(accent);
        textColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{accent, normal});
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyMode();
    }

    public Tab newTab() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTextColor(textColors);
        int side = Math.round(16 * density);
        view.setPadding(side, 0, side, 0);
        view.setMinHeight(Math.round(48 * density));
        view.setClickable(true);
        view.setFocusable(true);
        return new Tab(this, view);
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, tabParams());
        // Material's addTab(tab) selects the new tab only when the layout had no tabs before. This
        // stub selects any tab added while nothing is selected, so a tab added after
        // selectTab(null) also becomes selected.
        if (selected == null) {
            selectTab(tab);
        }
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /** The selected tab's position, or -1 when none is selected. */
    public int getSelectedTabPosition() {
        return selected != null ? selected.position : -1;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void selectTab(Tab tab) {
        Tab previous = selected;
        ArrayList<OnTabSelectedListener> current = new ArrayList<>(listeners);
        if (previous == tab) {
            if (tab != null) {
                for (OnTabSelectedListener listener : current) {
                    listener.onTabReselected(tab);
                }
            }
            return;
        }
        selected = tab;
        if (previous != null) {
            previous.view.setSelected(false);
            for (OnTabSelectedListener listener : current) {
                listener.onTabUnselected(previous);
            }
        }
        if (tab != null) {
            tab.view.setSelected(true);
            for (OnTabSelectedListener listener : current) {
                listener.onTabSelected(tab);
            }
            if (mode == MODE_SCROLLABLE && tab.view.getWidth() > 0) {
                smoothScrollTo(tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2, 0);
            }
        }
        // The indicator jumps straight to the new tab on the next draw. Material's TabLayout
        // animates it from the old tab to the new one.
        invalidate();
    }

    public int getTabMode() {
        return mode;
    }

    public void setTabMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            applyMode();
        }
    }

    public boolean getTabIndicatorFullWidth() {
        return indicatorFullWidth;
    }

    public void setTabIndicatorFullWidth(boolean fullWidth) {
        indicatorFullWidth = fullWidth;
        invalidate();
    }

    private LinearLayout.LayoutParams tabParams() {
        return mode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void applyMode() {
        setFillViewport(mode == MODE_FIXED);
        for (Tab tab : tabs) {
            tab.view.setLayoutParams(tabParams());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected == null || selected.view.getWidth() == 0) {
            return;
        }
        TextView view = selected.view;
        float left = strip.getLeft() + view.getLeft();
        float right = strip.getLeft() + view.getRight();
        if (!indicatorFullWidth) {
            float text = Math.min(view.getPaint().measureText(String.valueOf(view.getText())),
                    view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
            float center = (left + right) / 2;
            left = center - text / 2;
            right = center + text / 2;
        }
        float bottom = strip.getTop() + strip.getHeight();
        canvas.drawRect(left, bottom - 3 * density, right, bottom, indicatorPaint);
    }
}
