/*
 * Stand-in for com.google.android.material.card.MaterialCardView, written for this project; only
 * the members the app calls. A FrameLayout carrying the card's two padding rectangles, which the
 * app's card helpers read and write.
 */
package com.google.android.material.card;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {
    /** Room taken by the card's edge (shadow and stroke), added to the content padding. */
    public final Rect shadowBounds = new Rect();
    /** The content padding asked for by the user of the card. */
    public final Rect contentPadding = new Rect();

    public MaterialCardView(Context context) {
        super(context);
    }

    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
