/*
 * Holds a fixed corner radius, clamped to fit the rectangle it is drawn in, and compares instances
 * by that radius.
 */
package app.core;

import android.graphics.RectF;

import java.util.Arrays;

public final class CornerRadius implements CornerSize {
    public float radius;

    /**
     * Clamps to the range from 0 to half the shorter side: for a 100 by 40 rect, 30 gives 20, 12
     * stays 12 and -5 gives 0.
     */
    @Override // CornerSize
    public final float resolveRadius(RectF rect) {
        float maxRadius = Math.min(rect.width() / 2.0f, rect.height() / 2.0f);
        float resolved = radius;
        if (resolved < 0.0f) return 0.0f;
        return resolved > maxRadius ? maxRadius : resolved;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CornerRadius)) return false;
        return radius == ((CornerRadius)other).radius;
    }

    @Override
    public final int hashCode() {
        Float value = this.radius;
        Object[] objects = new Object[]{value};
        return Arrays.hashCode(objects);
    }
}
