/*
 * Passes a hotspot coordinate to the view's drawableHotspotChanged through one static call.
 */
package app.core;

import android.view.View;

public abstract class HotspotHelper {
    public static void setHotspot(View view, float x, float y) {
        view.drawableHotspotChanged(x, y);
    }
}
