/*
 * Moves a tab indicator drawable between two tab views as fraction goes from 0 to 1. Mode 0
 * stretches it, moving its two edges on separate sine and cosine curves. Other modes jump to the
 * target tab halfway and fade out, then in.
 */
package app.core;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class SlideTransition extends TransitionBase {
    public final byte mode;

    public SlideTransition(byte mode) {
        this.mode = mode;
    }

    @Override // app.core.TransitionBase
    public final void applyTransition(TabContainer tabContainer, View startView, View endView, float fraction, Drawable drawable) {
        switch (this.mode) {
            case 0:
                RectF fromBounds = TransitionBase.boundsOf(tabContainer, startView);
                RectF toBounds = TransitionBase.boundsOf(tabContainer, endView);
                float fromLeft = fromBounds.left;
                float toLeft = toBounds.left;
                float leftFraction;
                float rightFraction;
                // Moving right, the right edge leads on sin and the left edge trails on 1 - cos;
                // moving left, they swap. At fraction 0.5 the leading edge has covered about 0.707
                // of its distance and the trailing edge about 0.293.
                if (fromLeft < toLeft) {
                    double angle = (fraction * Math.PI) / 2.0d;
                    leftFraction = (float) (1.0d - Math.cos(angle));
                    rightFraction = (float) Math.sin(angle);
                } else {
                    double angle = (fraction * Math.PI) / 2.0d;
                    leftFraction = (float) Math.sin(angle);
                    rightFraction = (float) (1.0d - Math.cos(angle));
                }
                // Top and bottom are kept from the drawable's current bounds; only left and right
                // change.
                drawable.setBounds(Interpolation.lerpInt((int) fromLeft, (int) toLeft, leftFraction), drawable.getBounds().top, Interpolation.lerpInt((int) fromBounds.right, (int) toBounds.right, rightFraction), drawable.getBounds().bottom);
                return;
            default:
                // Below 0.5 the indicator sits on startView with alpha eased from 1 toward 0; from
                // 0.5 on it sits on endView, eased from 0 toward 1, then scaled to 0–255.
                RectF bounds = TransitionBase.boundsOf(tabContainer, fraction < 0.5f ? startView : endView);
                float alpha = fraction < 0.5f ? Interpolation.lerpBetween(1.0f, 0.0f, 0.0f, 0.5f, fraction) : Interpolation.lerpBetween(0.0f, 1.0f, 0.5f, 1.0f, fraction);
                drawable.setBounds((int) bounds.left, drawable.getBounds().top, (int) bounds.right, drawable.getBounds().bottom);
                drawable.setAlpha((int) (alpha * 255.0f));
                return;
        }
    }
}
