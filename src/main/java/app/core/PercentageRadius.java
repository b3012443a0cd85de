/*
 * Corner size that scales the shorter side of the bounds by ratio: ratio 0.5 on a 200 by 80 rect
 * gives a radius of 40.
 */
package app.core;

import android.graphics.RectF;

import java.util.Arrays;

public final class PercentageRadius implements CornerSize {
    public float ratio;

    @Override
    public final float computeRadius(RectF bounds) {
        float percent = this.ratio;
        float shortestEdge = Math.min(bounds.width(), bounds.height());

        return percent * shortestEdge;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PercentageRadius)) {
            return false;
        }
        PercentageRadius that = (PercentageRadius) other;
        // Ratios are compared exactly, and hashCode boxes the same float, so equal ratios hash
        // alike.
        return ratio == that.ratio;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{ratio});
    }

    @Override
    public final String toString() {
        // The percentage is truncated toward zero, so ratio 0.125 prints 12%.
        return (int)(this.ratio * 100.0f) + "%";
    }
}
