/*
 * Stand-in for androidx.core.widget.NestedScrollView, written for this project; only the members
 * the app calls. A platform ScrollView (the platform one takes part in nested scrolling too).
 */
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {
    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** How far the content can scroll: child height minus the padded viewport, at least 0. */
    public int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        int childSize = child.getHeight();
        if (child.getLayoutParams() instanceof MarginLayoutParams lp) {
            childSize += lp.topMargin + lp.bottomMargin;
        }
        int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, childSize - viewport);
    }

    /** Scrolls by (dx, dy), animated when smooth is true; ScrollView clamps to the range. */
    public void scrollBy(int dx, int dy, boolean smooth) {
        if (smooth) {
            smoothScrollBy(dx, dy);
        } else {
            scrollBy(dx, dy);
        }
    }
}
