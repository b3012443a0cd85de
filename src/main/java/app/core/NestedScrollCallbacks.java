/*
 * Callbacks for a nested-scroll exchange: start, accept, pre-scroll, scroll and stop, each taking
 * an int type, with onNestedScroll receiving a NestedScrollView target.
 */
package app.core;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public interface NestedScrollCallbacks {
   void onNestedPreScroll(int dx, int dy, int[] consumed, int type);

   void onNestedScroll(NestedScrollView target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

   void onNestedScrollAccepted(View child, View target, int axes, int type);

   boolean onStartNestedScroll(View child, View target, int axes, int type);

   void onStopNestedScroll(View target, int type);
}
