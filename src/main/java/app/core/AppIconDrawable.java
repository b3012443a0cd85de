/*
 * Draws one icon out of an IconSet that the shared cache loads for a package item. Alpha, color
 * filter, tint list and tint blend mode are only stored by their setters, then applied to the
 * inner drawable just before each draw. Intrinsic size comes from the constructor, not from the
 * icon. The drawable is stateful and forwards its current state at draw time, so state changes
 * reach the icon without being stored here.
 */
package app.core;

import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public final class AppIconDrawable extends Drawable {
    public int alpha;
    public final EventHandler cache;
    public ColorFilter colorFilter;
    /**
     * Narrowed to a byte in the constructor, so an index of 200 is stored as -56.
     */
    public final byte iconIndex;
    public final int intrinsicHeight;
    public final int intrinsicWidth;
    public final PackageItemInfo itemInfo;
    public final PackageManager packageManager;
    public BlendMode tintBlendMode;
    public ColorStateList tintList;

    public AppIconDrawable(EventHandler eventHandler, PackageItemInfo packageItemInfo, PackageManager packageManager, int iconIndex, int width, int height) {
        this.cache = eventHandler;
        this.itemInfo = packageItemInfo;
        this.packageManager = packageManager;
        this.iconIndex = (byte) iconIndex;
        this.intrinsicWidth = width;
        this.intrinsicHeight = height;
        // Starts fully opaque (255) until setAlpha is called.
        this.alpha = 255;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        canvas.getClass();
        EventHandler eventHandler = this.cache;
        // The lock on the cache covers loading, configuring and drawing, so draws that share the
        // cache cannot reconfigure the same inner drawable halfway through one another.
        synchronized (eventHandler.lock) {
            IconSet icons = eventHandler.loadIcons(this.itemInfo, this.packageManager);
            // When nothing can be loaded the draw call quietly paints nothing.
            if (icons == null) {
                return;
            }
            Drawable drawable = (Drawable) ArrayHelpers.getOrNull(icons.icons, this.iconIndex);
            if (drawable == null) {
                return;
            }
            // The inner drawable carries none of this wrapper's settings, so bounds, alpha,
            // filter, tint and state are re-applied on every draw.
            drawable.setBounds(getBounds());
            drawable.setAlpha(this.alpha);
            drawable.setColorFilter(this.colorFilter);
            drawable.setTintList(this.tintList);
            BlendMode blendMode = this.tintBlendMode;
            // A blend mode is applied only once one has been set. Otherwise the inner drawable
            // keeps its own mode.
            if (blendMode != null) {
                drawable.setTintBlendMode(blendMode);
            }
            drawable.setState(getState());
            drawable.draw(canvas);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, which tells the framework the icon may contain
        // transparent pixels.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean isStateful() {
        // Returning true makes the framework send state changes, which draw then forwards through
        // getState().
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setTintBlendMode(BlendMode blendMode) {
        this.tintBlendMode = blendMode;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setTintList(ColorStateList colorStateList) {
        this.tintList = colorStateList;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean onStateChange(int[] state) {
        // Returning true on every change asks for a redraw, so the icon picks up the new state.
        // getClass() rejects a null array.
        state.getClass();
        return true;
    }
}
