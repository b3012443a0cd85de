/*
 * A shape state that also holds a RectF. newDrawable creates a ShapeStateDrawable tied to this
 * state and invalidates it so that it redraws.
 */
package app.core;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RectDrawable extends ShapeState {

    public RectF bounds;

    @Override
    public final Drawable newDrawable() {
        ShapeStateDrawable drawable = new ShapeStateDrawable(this);
        drawable.state = this;
        drawable.invalidateSelf();
        return drawable;
    }

    public RectDrawable(ColorSource colorSource) {
        super(colorSource);
    }

    public RectDrawable(ShapeState copySourceUnsafe) {
        super(copySourceUnsafe);
    }
}
