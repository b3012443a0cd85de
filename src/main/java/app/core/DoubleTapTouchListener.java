/*
 * On ACTION_UP (action 1) this toggles the delegate's popup. If more than 300 ms have passed since
 * the last activation, or the difference is negative, popupDirty is cleared first. For example, a
 * second tap 200 ms later keeps it true.
 */
package app.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public final class DoubleTapTouchListener implements View.OnTouchListener {

    public DropdownDelegate target;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        DropdownDelegate dropdownDelegate = this.target;
        if (motionEvent.getAction() != 1) {
            return false;
        }
        long elapsed = SystemClock.uptimeMillis() - dropdownDelegate.popupActivatedAt;
        if (elapsed < 0 || elapsed > 300) {
            dropdownDelegate.popupDirty = false;
        }
        dropdownDelegate.togglePopup();
        dropdownDelegate.popupDirty = true;
        dropdownDelegate.popupActivatedAt = SystemClock.uptimeMillis();
        // Returns false, so the touch event is never consumed and the view still handles it.
        return false;
    }
}
