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
        // When isSplit is set, only splitBackground is drawn and background and stackedBackground
        // are skipped; nothing is drawn at all if splitBackground is null.
        if (actionBarContainer.isSplit) {
            Drawable drawable = actionBarContainer.splitBackground;
            if (drawable != null) {
                drawable.draw(canvas);
                return;
            }
            return;
        }
        Drawable background = actionBarContainer.background;
        if (background != null) {
            background.draw(canvas);
        }
        Drawable secondBackground = actionBarContainer.stackedBackground;
        // The second drawable is painted over background, and only when isStacked is also set.
        if (secondBackground != null && actionBarContainer.isStacked) {
            secondBackground.draw(canvas);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final void getOutline(Outline outline) {
        ActionBarContainer actionBarContainer = this.actionBarContainer;
        // The outline follows the same choice as draw but never looks at stackedBackground: it
        // comes from splitBackground when isSplit is set and from background otherwise.
        if (actionBarContainer.isSplit) {
            if (actionBarContainer.splitBackground != null) {
                actionBarContainer.splitBackground.getOutline(outline);
                return;
            }
            return;
        }
        Drawable drawable = actionBarContainer.background;
        if (drawable != null) {
            drawable.getOutline(outline);
        }
    }
}
