/*
 * Static helper that returns a drawable's optical insets from Drawable.getOpticalInsets.
 */
package app.core;

import android.graphics.Insets;
import android.graphics.drawable.Drawable;

public abstract class DrawableInsets {
    public static Insets getOpticalInsets(Drawable drawable) {
        return drawable.getOpticalInsets();
    }
}
