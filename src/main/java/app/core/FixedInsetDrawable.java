/*
 * InsetDrawable that leaves the padding rect untouched and returns false from getPadding, and
 * reports -1 for both minimum dimensions instead of values taken from the wrapped drawable.
 */
package app.core;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public final class FixedInsetDrawable extends InsetDrawable {
    public FixedInsetDrawable(Drawable drawable, int left, int top, int right, int bottom) {
        super(drawable, left, top, right, bottom);
    }

    @Override
    public final boolean getPadding(Rect r) {
        return false;
    }

    @Override
    public final int getMinimumHeight() {
        return -1;
    }

    @Override
    public final int getMinimumWidth() {
        return -1;
    }
}
