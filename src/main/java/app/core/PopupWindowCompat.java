/*
 * Static pass-throughs to the PopupWindow setters for epicenter bounds and for clipping the popup
 * to the screen.
 */
package app.core;

import android.graphics.Rect;
import android.widget.PopupWindow;

public abstract class PopupWindowCompat {

    public static void setEpicenterBounds(PopupWindow popupWindow, Rect rect) {
        popupWindow.setEpicenterBounds(rect);
    }

    public static void setClippedToScreen(PopupWindow popupWindow, boolean clipped) {
        popupWindow.setIsClippedToScreen(clipped);
    }
}
