/*
 * Stand-in for Material's focus ring drawable (com.google.android.material.focus), written for
 * this project; only the members the app calls. A layer added on top of a button background that
 * draws a ring around the button's shape while the view is focused, and nothing otherwise. The
 * shape field refers to that drawable, whose outline gives the ring's rectangle and corner radius;
 * without one the ring follows the bounds.
 */
package com.google.android.material.focus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;

import java.lang.ref.WeakReference;

public class FocusRingDrawable extends Drawable {
    /** The shape the ring goes around. */
    public WeakReference<Drawable> shape;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean focused;

    private FocusRingDrawable(float width, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    /**
     * Adds a focus ring layer to the background and returns it. The ring colour is color's default,
     * or the theme's accent colour when color is null; the ring is 2dp wide.
     */
    public static FocusRingDrawable addTo(Context context, LayerDrawable background, ColorStateList color) {
        int ringColor;
        if (color != null) {
            ringColor = color.getDefaultColor();
        } else {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
            ringColor = a.getColor(0, 0xFF000000);
            a.recycle();
        }
        FocusRingDrawable ring = new FocusRingDrawable(2 * context.getResources().getDisplayMetrics().density, ringColor);
        background.addLayer(ring);
        return ring;
    }

    /** Finds the focus ring in a background, looking through layers and wrappers; null if none. */
    public static FocusRingDrawable find(Drawable drawable) {
        if (drawable instanceof FocusRingDrawable ring) {
            return ring;
        }
        if (drawable instanceof LayerDrawable layers) {
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                FocusRingDrawable ring = find(layers.getDrawable(i));
                if (ring != null) {
                    return ring;
                }
            }
        } else if (drawable instanceof DrawableWrapper wrapper) {
            return find(wrapper.getDrawable());
        }
        return null;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean now = false;
        for (int s : state) {
            if (s == android.R.attr.state_focused) {
                now = true;
            }
        }
        if (now == focused) {
            return false;
        }
        focused = now;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!focused) {
            return;
        }
        Rect rect = new Rect(getBounds());
        float radius = 0;
        Drawable shapeDrawable = shape != null ? shape.get() : null;
        if (shapeDrawable != null) {
            Outline outline = new Outline();
            shapeDrawable.getOutline(outline);
            if (outline.getRect(rect)) {
                radius = Math.max(0, outline.getRadius());
            } else {
                rect.set(getBounds());
            }
        }
        float half = paint.getStrokeWidth() / 2;
        RectF ring = new RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half);
        canvas.drawRoundRect(ring, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
