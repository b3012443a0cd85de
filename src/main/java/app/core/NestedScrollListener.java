/*
 * Adds a nested-scroll callback receiving positions, scroll type and a consumed array.
 */
package app.core;

import androidx.core.widget.NestedScrollView;

public interface NestedScrollListener extends NestedScrollCallbacks {
    void onNestedScroll(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY, int type, int[] consumed);
}
