/*
 * Accessibility delegate whose byte type picks its behavior. Type 0 serves a NestedScrollView: it
 * reports the view as a platform ScrollView and exposes scroll actions only where scrolling is
 * possible. It performs those actions by paging one viewport height minus padding. Any other type
 * keeps the inherited action and event handling but marks the node as not visible to the user.
 */
package app.core;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class NestedScrollAccessibilityHelper extends AccessibilityDelegateBase {
    /**
     * Fixed at construction; only 0 has special handling.
     */
    public final byte type;

    public NestedScrollAccessibilityHelper(byte type) {
        super();
        this.type = type;
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        switch (this.type) {
            case 0:
                // The base delegate handles the action first; paging is tried only when it returns
                // false.
                if (super.performAccessibilityAction(view, action, bundle)) {
                    return true;
                }
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                if (!nestedScrollView.isEnabled()) {
                    return false;
                }
                int height = nestedScrollView.getHeight();
                Rect rect = new Rect();
                // The on-screen visible height is used only when the view has no transform and is
                // at least partly visible; otherwise the full view height is used.
                boolean hasVisibleRect = nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect);
                int viewportHeight = hasVisibleRect ? rect.height() : height;
                // Example: viewport 800 with top and bottom padding of 20 each gives a page of
                // 760; at scrollY 1000 with range 1500, the target is min(1760, 1500) = 1500, a
                // delta of 500.
                if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                    int pageHeight = (viewportHeight - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                    int min = Math.min(nestedScrollView.getScrollY() + pageHeight, nestedScrollView.getScrollRange());
                    // A target equal to the current position means the view is already at the end,
                    // so the action reports false.
                    if (min != nestedScrollView.getScrollY()) {
                        nestedScrollView.scrollBy(0 - nestedScrollView.getScrollX(), min - nestedScrollView.getScrollY(), true);
                        return true;
                    }
                    return false;
                } else if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && action != android.R.id.accessibilityActionScrollUp) {
                    if (action == android.R.id.accessibilityActionScrollDown) {
                        int pageHeight = (viewportHeight - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop();
                        int min2 = Math.min(nestedScrollView.getScrollY() + pageHeight, nestedScrollView.getScrollRange());
                        if (min2 != nestedScrollView.getScrollY()) {
                            nestedScrollView.scrollBy(0 - nestedScrollView.getScrollX(), min2 - nestedScrollView.getScrollY(), true);
                            return true;
                        }
                        return false;
                    }
                    return false;
                } else {
                    // The backward target clamps at 0: from scrollY 300 with a page of 760 it goes
                    // to 0, a delta of -300; the x delta returns horizontal scroll to 0.
                    int max = Math.max(nestedScrollView.getScrollY() - ((viewportHeight - nestedScrollView.getPaddingBottom()) - nestedScrollView.getPaddingTop()), 0);
                    if (max != nestedScrollView.getScrollY()) {
                        nestedScrollView.scrollBy(0 - nestedScrollView.getScrollX(), max - nestedScrollView.getScrollY(), true);
                        return true;
                    }
                    return false;
                }
            default:
                return super.performAccessibilityAction(view, action, bundle);
        }
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        switch (this.type) {
            case 0:
                super.onPopulateAccessibilityEvent(view, accessibilityEvent);
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                accessibilityEvent.setClassName(ScrollView.class.getName());
                // Scrollable only when the content exceeds the viewport, which is when the scroll
                // range is above 0.
                accessibilityEvent.setScrollable(nestedScrollView.getScrollRange() > 0);
                accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
                accessibilityEvent.setMaxScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setMaxScrollY(nestedScrollView.getScrollRange());
                return;
            default:
                super.onPopulateAccessibilityEvent(view, accessibilityEvent);
                return;
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper nodeInfo) {
        switch (this.type) {
            case 0:
                AccessibilityNodeInfo accessibilityNodeInfo = nodeInfo.info;
                // The platform delegate fills the node first; the class name and actions are
                // layered on top.
                this.platformDelegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                accessibilityNodeInfo.setClassName(ScrollView.class.getName());
                // A disabled view, or one with no scroll range, gets no scroll actions and is not
                // marked scrollable here.
                if (nestedScrollView.isEnabled()) {
                    int scrollRange = nestedScrollView.getScrollRange();
                    if (scrollRange > 0) {
                        accessibilityNodeInfo.setScrollable(true);
                        // Backward actions are added only when not at the top, and forward ones
                        // only when not at the bottom, so mid-content both pairs appear.
                        if (nestedScrollView.getScrollY() > 0) {
                            accessibilityNodeInfo.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_BACKWARD.action);
                            accessibilityNodeInfo.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_UP.action);
                        }
                        if (nestedScrollView.getScrollY() < scrollRange) {
                            accessibilityNodeInfo.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_FORWARD.action);
                            accessibilityNodeInfo.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionWrapper.SCROLL_DOWN.action);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                AccessibilityNodeInfo accessibilityNodeInfo2 = nodeInfo.info;
                this.platformDelegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo2);
                // Other types hide the node from accessibility users.
                accessibilityNodeInfo2.setVisibleToUser(false);
                return;
        }
    }
}
