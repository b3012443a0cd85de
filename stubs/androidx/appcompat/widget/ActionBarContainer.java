/*
 * Stand-in for androidx.appcompat.widget.ActionBarContainer, written for this project; only the
 * members the app calls. A frame holding the action bar's background drawables, which the app's
 * background drawable (app.core.ActionBarBackgroundDrawable) paints from.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ActionBarContainer extends FrameLayout {
    /** The bar's background. */
    public Drawable background;
    /** The background of the stacked bar, drawn over background when isStacked is set. */
    public Drawable stackedBackground;
    /** The background used instead of both when the bar is split (isSplit). */
    public Drawable splitBackground;
    /** Whether this container is a split action bar. */
    public boolean isSplit;
    /** Whether a stacked bar is showing. */
    public boolean isStacked;

    public ActionBarContainer(Context context) {
        super(context);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
