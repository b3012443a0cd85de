/*
 * Paints nothing of its own: drawing and the outline both come from drawables held by the
 * ActionBarContainer, and alpha and color filter are ignored.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

public final class ActionBarBackgroundDrawable extends Drawable {
    /**
     * Must be set before draw or getOutline runs, because both dereference it without a null
     * check.
     */
    public ActionBarContainer actionBarContainer;

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        ActionBarContainer actionBarContainer = this.actionBarContainer;
        // When g is set, only f is drawn and d and e are skipped; nothing is drawn at all if f is
        // null.
        if (actionBarContainer.g) {
            Drawable drawable = actionBarContainer.f;
            if (drawable != null) {
                drawable.draw(canvas);
                return;
            }
            return;
        }
        Drawable background = actionBarContainer.d;
        if (background != null) {
            background.draw(canvas);
        }
        Drawable secondBackground = actionBarContainer.e;
        // The second drawable is painted over d, and only when h is also set.
        if (secondBackground != null && actionBarContainer.h) {
            secondBackground.draw(canvas);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final void getOutline(Outline outline) {
        ActionBarContainer actionBarContainer = this.actionBarContainer;
        // The outline follows the same choice as draw but never looks at e: it comes from f when g
        // is set and from d otherwise.
        if (actionBarContainer.g) {
            if (actionBarContainer.f != null) {
                actionBarContainer.f.getOutline(outline);
                return;
            }
            return;
        }
        Drawable drawable = actionBarContainer.d;
        if (drawable != null) {
            drawable.getOutline(outline);
        }
    }
}
