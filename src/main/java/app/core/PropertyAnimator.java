/*
 * Reads and writes one View transform property of a ButtonView, chosen by the byte code given at
 * construction: 0 alpha, 1 scaleX, 2 scaleY, 3 rotation, 4 rotationX, any other value rotationY.
 */
package app.core;

import android.view.View;

public final class PropertyAnimator extends CompatHelper {
    public final byte property;

    public PropertyAnimator(byte property) {
        this.property = property;
    }

    /**
     * Returns the current value of the selected property; the button is cast to View, so a
     * ButtonView that is not a View throws ClassCastException.
     */
    @Override // CompatHelper
    public final float getCornerRadius(ButtonView button) {
        switch (property) {
            case 0: {
                return ((View)button).getAlpha();
            }
            case 1: {
                return ((View)button).getScaleX();
            }
            case 2: {
                return ((View)button).getScaleY();
            }
            case 3: {
                return ((View)button).getRotation();
            }
            case 4: {
                return ((View)button).getRotationX();
            }
            default: {
                return ((View)button).getRotationY();
            }
        }
    }

    /**
     * Writes value to the same property that getCornerRadius reads, so each code maps to one
     * matching getter and setter pair.
     */
    @Override // CompatHelper
    public final void applyCornerRadius(ButtonView button, float value) {
        switch (property) {
            case 0: {
                ((View)button).setAlpha(value);
                return;
            }
            case 1: {
                ((View)button).setScaleX(value);
                return;
            }
            case 2: {
                ((View)button).setScaleY(value);
                return;
            }
            case 3: {
                ((View)button).setRotation(value);
                return;
            }
            case 4: {
                ((View)button).setRotationX(value);
                return;
            }
            default: {
                ((View)button).setRotationY(value);
                return;
            }
        }
    }
}
