/*
 * Touch listener that turns a drag out of an anchor view into events forwarded to a popup's
 * dropdown list. On press it posts two delayed tasks, one at the tap timeout and one at the
 * midpoint of the tap and long-press timeouts; release, cancel or the start of forwarding removes
 * them. A move past the view's bounds plus touch slop starts forwarding if onForwardingStarted
 * agrees. While forwarding, each event is mapped into the list's coordinates. When the list stops
 * handling events or the gesture ends, dismissPopup is called.
 */
package app.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.invoke.VarHandle;

public abstract class LongPressHelper implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * The pointer recorded at ACTION_DOWN; move checks and forwarded events use it, and -1 after
     * detach means none.
     */
    public int activePointerId;
    public final float touchSlop;
    public final int tapTimeout;
    public final int longPressTimeout;
    public final View view;
    public boolean forwarding;
    public final int[] location = new int[2];
    public LongPressTask pendingPress;
    public LongPressTask pendingLongPress;

    public abstract PopupController getPopup();

    public abstract boolean onForwardingStarted();

    public LongPressHelper(View view) {
        this.view = view;
        view.setLongClickable(true);
        view.addOnAttachStateChangeListener(this);
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        int tapTimeout = ViewConfiguration.getTapTimeout();
        this.tapTimeout = tapTimeout;
        // The second delay is the midpoint of the two system timeouts; for example, 100 ms tap and
        // 500 ms long press give 300 ms.
        this.longPressTimeout = (ViewConfiguration.getLongPressTimeout() + tapTimeout) / 2;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        // Detach stops forwarding, forgets the pointer and removes the pendingPress posting.
        this.forwarding = false;
        this.activePointerId = -1;
        LongPressTask longPressTask = this.pendingPress;
        if (longPressTask != null) {
            this.view.removeCallbacks(longPressTask);
        }
    }

    /**
     * Removes both posted tasks; called on release, on cancel and when forwarding starts, so
     * neither fires once the gesture changes course.
     */
    public final void cancelPending() {
        LongPressTask longPressTask = this.pendingLongPress;
        View view = this.view;
        if (longPressTask != null) {
            view.removeCallbacks(longPressTask);
        }
        LongPressTask longPressTask2 = this.pendingPress;
        if (longPressTask2 != null) {
            view.removeCallbacks(longPressTask2);
        }
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        // The result is true if forwarding was on at entry or is on at exit, so every event of a
        // forwarded gesture is consumed, including the one that ends it.
        boolean wasForwarding = this.forwarding;
        View view = this.view;
        boolean nowForwarding;
        forwardEvent: {
            if (wasForwarding) {
                // Hand the event on to the popup's list while forwarding is active.
                PopupController popup = getPopup();
                if (popup != null && popup.isShowing()) {
                    DropDownList list = popup.getListView();
                    if (list != null && list.isShown()) {
                        // The history-free copy is shifted from anchor coordinates to screen, then
                        // into list coordinates. For example, anchor at screen x 100, list at x 40
                        // and touch x 10 give 70.
                        MotionEvent forwarded = MotionEvent.obtainNoHistory(event);
                        int[] location = this.location;
                        view.getLocationOnScreen(location);
                        forwarded.offsetLocation(location[0], location[1]);
                        list.getLocationOnScreen(location);
                        forwarded.offsetLocation(-location[0], -location[1]);
                        boolean handled = list.onForwardedEvent(forwarded, this.activePointerId);
                        // The copy is recycled once the list has seen it; the original event stays
                        // with the caller.
                        forwarded.recycle();
                        int actionMasked = event.getActionMasked();
                        // Forwarding continues only for a handled event that does not end the
                        // gesture.
                        if (handled && actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL) {
                            nowForwarding = true;
                            break forwardEvent;
                        }
                    }
                }
                // In this base dismissPopup always returns true, so forwarding stops here; a
                // subclass returning false keeps it on.
                if (dismissPopup()) {
                    nowForwarding = false;
                } else {
                    nowForwarding = true;
                }
            } else {
                startForwarding: {
                    if (view.isEnabled()) {
                        int actionMasked = event.getActionMasked();
                        // Any action other than down, up, move and cancel leaves everything as
                        // is.
                        if (actionMasked != MotionEvent.ACTION_DOWN) {
                            if (actionMasked != MotionEvent.ACTION_UP) {
                                if (actionMasked == MotionEvent.ACTION_MOVE) {
                                    int pointerIndex = event.findPointerIndex(this.activePointerId);
                                    // If the recorded pointer is absent from this event, the index
                                    // is -1 and the move is ignored.
                                    if (pointerIndex >= 0) {
                                        float x = event.getX(pointerIndex);
                                        float y = event.getY(pointerIndex);
                                        float slop = this.touchSlop;
                                        float minimum = -slop;
                                        // Moving outside the view (plus slop) starts forwarding.
                                        if (!(x >= minimum) || !(y >= minimum) || !(x < view.getRight() - view.getLeft() + slop)
                                                || !(y < view.getBottom() - view.getTop() + slop)) {
                                            cancelPending();
                                            // Stops ancestors from intercepting the rest of the
                                            // gesture once it leaves the view.
                                            view.getParent().requestDisallowInterceptTouchEvent(true);
                                            // If onForwardingStarted returns false, the timers are
                                            // still cancelled but forwarding stays off.
                                            if (onForwardingStarted()) {
                                                nowForwarding = true;
                                                break startForwarding;
                                            }
                                        }
                                    }
                                } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
                                    cancelPending();
                                }
                            } else {
                                cancelPending();
                            }
                        } else {
                            this.activePointerId = event.getPointerId(0);
                            LongPressTask pressTask = this.pendingPress;
                            // Each task object is created once and reused on later presses; the
                            // fence publishes its owner before the task is stored.
                            if (pressTask == null) {
                                pressTask = new LongPressTask((byte) 0);
                                pressTask.owner = this;
                                VarHandle.storeStoreFence();
                                this.pendingPress = pressTask;
                            }
                            view.postDelayed(pressTask, this.tapTimeout);
                            LongPressTask longPressTask = this.pendingLongPress;
                            if (longPressTask == null) {
                                longPressTask = new LongPressTask((byte) 1);
                                longPressTask.owner = this;
                                VarHandle.storeStoreFence();
                                this.pendingLongPress = longPressTask;
                            }
                            view.postDelayed(longPressTask, this.longPressTimeout);
                        }
                    }
                    nowForwarding = false;
                }
                if (nowForwarding) {
                    // Cancel the view's own handling of the gesture.
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // An ACTION_CANCEL timed now at position 0,0 with no meta state; it is sent
                    // only on the event where forwarding begins.
                    MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
            }
        }
        this.forwarding = nowForwarding;
        return nowForwarding || wasForwarding;
    }

    /**
     * Overridable: dismisses a showing popup and returns true, which onTouch takes as the end of
     * forwarding.
     */
    public boolean dismissPopup() {
        PopupController popup = getPopup();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        return true;
    }
}
