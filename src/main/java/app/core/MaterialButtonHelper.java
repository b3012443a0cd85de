/*
 * Builds and maintains the background of a MaterialButton: a ripple whose content is an inset
 * layer stack, with a surface-colored stroke shape under the tinted, stroked background shape,
 * plus a separate shape used as the ripple mask. updateButtonShape creates the whole stack from
 * the fields and installs it on the button. The other update methods find the existing layers
 * through unwrapMaterialDrawable and push new shape or stroke values into them in place. The
 * fields are the shared state, so set them before the build or update call that should reflect
 * them; until updateButtonShape has run, the in-place updates find nothing and do nothing.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.focus.FocusRingDrawable;

import java.lang.ref.WeakReference;

import net.renvezo.appbatterytools.R;

public final class MaterialButtonHelper {
    public MaterialButton button;
    public ColorSource shapeAppearanceModel;
    public AppearanceOverride appearanceOverride;
    public ReceiverBinding shapeTransform;
    /**
     * Insets are applied around the layer stack by the InsetDrawable; setInsets also shifts
     * padding by how much they change.
     */
    public int insetStart;
    public int insetEnd;
    public int insetTop;
    public int insetBottom;
    public int cornerRadius;
    public int borderWidth;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList backgroundTintList;
    public ColorStateList strokeColor;
    public ColorStateList rippleColor;
    public ShapeLayerDrawable maskDrawable;
    /**
     * When true, the surface layer's stroke uses the theme's colorSurface attribute; otherwise its
     * stroke color is 0.
     */
    public boolean shouldDrawSurfaceColorStroke;
    /**
     * When set, setInsets still stores the new insets and adjusts padding, but does not rebuild
     * the background.
     */
    public boolean isBackgroundOverwritten;
    public boolean isAppearanceOverridden;
    public boolean isCheckable;
    public boolean isToggleCheckedStateOnClick;
    /**
     * Null until updateButtonShape runs, and unwrapMaterialDrawable checks exactly that.
     */
    public RippleDrawable materialDrawable;
    /**
     * Applied to the background shape after each rebuild.
     */
    public int elevation;

    // Layer 0 of the inner layer drawable is the surface stroke, layer 1 the tinted background.
    public final ShapeLayerDrawable unwrapMaterialDrawable(boolean surface) {
        // Returns null before the first build or when the ripple has no layers; the casts rely on
        // the exact stack that updateButtonShape assembles.
        LayerDrawable layerDrawable = this.materialDrawable;
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
            return (ShapeLayerDrawable) ((LayerDrawable) ((InsetDrawable) this.materialDrawable.getDrawable(0)).getDrawable()).getDrawable(!surface ? 1 : 0);
        }
        return null;
    }

    public final void setInsets(int start, int top, int end, int bottom) {
        View view = this.button;
        // Example: padding start 16, old inset start 4, new inset start 10 gives padding 16 + 10 -
        // 4 = 22, so the padding grows by the same 6 pixels as the inset.
        int paddingStart = view.getPaddingStart();
        int paddingTop = view.getPaddingTop();
        int paddingEnd = view.getPaddingEnd();
        int paddingBottom = view.getPaddingBottom();
        int oldStart = this.insetStart;
        int oldTop = this.insetTop;
        int oldEnd = this.insetEnd;
        int oldBottom = this.insetBottom;
        this.insetStart = start;
        this.insetTop = top;
        this.insetEnd = end;
        this.insetBottom = bottom;
        // Only the rebuild carries new insets into the InsetDrawable.
        if (!this.isBackgroundOverwritten) {
            updateButtonShape();
        }
        // Keep the content position stable while the insets change.
        view.setPaddingRelative(paddingStart + start - oldStart, paddingTop + top - oldTop, paddingEnd + end - oldEnd, paddingBottom + bottom - oldBottom);
    }

    public final void updateButtonShape() {
        MaterialButton button = this.button;
        // Background layer: takes the tint list and mode, plus the border width and stroke color,
        // from the fields.
        ShapeLayerDrawable backgroundDrawable = new ShapeLayerDrawable(this.shapeAppearanceModel);
        AppearanceOverride appearanceOverride = this.appearanceOverride;
        if (appearanceOverride != null) {
            backgroundDrawable.setAppearanceOverride(appearanceOverride);
        }
        ReceiverBinding shapeTransform = this.shapeTransform;
        if (shapeTransform != null) {
            backgroundDrawable.shapeTransform = shapeTransform;
        }
        Context context = button.getContext();
        backgroundDrawable.initFromContext(context);
        backgroundDrawable.setTintList(this.backgroundTintList);
        PorterDuff.Mode mode = this.backgroundTintMode;
        if (mode != null) {
            backgroundDrawable.setTintMode(mode);
        }
        float strokeWidth = this.borderWidth;
        ColorStateList strokeColor = this.strokeColor;
        backgroundDrawable.drawableState.strokeWidth = strokeWidth;
        backgroundDrawable.invalidateSelf();
        ShapeDrawableState backgroundState = backgroundDrawable.drawableState;
        // The stroke color is compared by reference; when it is replaced, the drawable's current
        // state is re-applied so the new color list resolves for that state.
        if (backgroundState.strokeColor != strokeColor) {
            backgroundState.strokeColor = strokeColor;
            backgroundDrawable.onStateChange(backgroundDrawable.getState());
        }
        // Surface layer: a transparent fill (tint 0) with a stroke of the same width, colored with
        // the theme surface color only when shouldDrawSurfaceColorStroke is set.
        ShapeLayerDrawable surfaceDrawable = new ShapeLayerDrawable(this.shapeAppearanceModel);
        AppearanceOverride surfaceOverride = this.appearanceOverride;
        if (surfaceOverride != null) {
            surfaceDrawable.setAppearanceOverride(surfaceOverride);
        }
        surfaceDrawable.setTint(0);
        float surfaceStrokeWidth = this.borderWidth;
        int surfaceStrokeColor = this.shouldDrawSurfaceColorStroke ? ThemeColors.resolveColor(button.getContext(), AttrResolver.resolveAttribute(button, R.attr.colorSurface)) : 0;
        surfaceDrawable.drawableState.strokeWidth = surfaceStrokeWidth;
        surfaceDrawable.invalidateSelf();
        ColorStateList surfaceStrokeColors = ColorStateList.valueOf(surfaceStrokeColor);
        ShapeDrawableState surfaceState = surfaceDrawable.drawableState;
        if (surfaceState.strokeColor != surfaceStrokeColors) {
            surfaceState.strokeColor = surfaceStrokeColors;
            surfaceDrawable.onStateChange(surfaceDrawable.getState());
        }
        // The mask layer is kept in maskDrawable and handed to the ripple as its mask; the tint of
        // -1 sets every ARGB bit, so the mask is fully opaque across the shape.
        ShapeLayerDrawable maskDrawable = this.maskDrawable = new ShapeLayerDrawable(this.shapeAppearanceModel);
        AppearanceOverride maskOverride = this.appearanceOverride;
        if (maskOverride != null) {
            maskDrawable.setAppearanceOverride(maskOverride);
        }
        this.maskDrawable.setTint(-1);
        ColorStateList rippleColor = this.rippleColor;
        // A missing rippleColor becomes a color list of 0.
        ColorStateList rippleColors = rippleColor == null ? ColorStateList.valueOf(0) : rippleColor;
        // Layer 0 is drawn first, so the surface stroke lies under the background;
        // unwrapMaterialDrawable depends on these indices.
        Drawable[] layers = {surfaceDrawable, backgroundDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, this.insetStart, this.insetTop, this.insetEnd, this.insetBottom);
        // materialDrawable is assigned here, before unwrapMaterialDrawable below reads it.
        FocusRingDrawable.addTo(context, this.materialDrawable = new RippleDrawable(rippleColors, insetDrawable, this.maskDrawable), null);
        button.setInternalBackground(this.materialDrawable);
        ShapeLayerDrawable shapeDrawable = unwrapMaterialDrawable(false);
        if (shapeDrawable != null) {
            shapeDrawable.setElevation(this.elevation);
            // The new drawable starts without the button's state, so the current drawable state is
            // copied onto it.
            shapeDrawable.setState(button.getDrawableState());
        }
        // The link is a WeakReference, so it does not by itself keep the background shape
        // reachable.
        FocusRingDrawable focusRing = FocusRingDrawable.find(button.getBackground());
        if (focusRing != null) {
            focusRing.shape = new WeakReference<>(shapeDrawable);
        }
    }

    public final void updateShapeAppearance() {
        // Re-applies shapeAppearanceModel and any override to the existing background, surface and
        // mask layers without rebuilding, so tint, stroke and ripple color stay as they are.
        ShapeLayerDrawable backgroundDrawable = unwrapMaterialDrawable(false);
        if (backgroundDrawable != null) {
            backgroundDrawable.setShapeAppearanceList(this.shapeAppearanceModel);
            AppearanceOverride appearanceOverride = this.appearanceOverride;
            if (appearanceOverride != null) {
                backgroundDrawable.setAppearanceOverride(appearanceOverride);
            }
        }
        ShapeLayerDrawable surfaceDrawable = unwrapMaterialDrawable(true);
        if (surfaceDrawable != null) {
            surfaceDrawable.setShapeAppearanceList(this.shapeAppearanceModel);
            AppearanceOverride appearanceOverride = this.appearanceOverride;
            if (appearanceOverride != null) {
                surfaceDrawable.setAppearanceOverride(appearanceOverride);
            }
        }
        LayerDrawable rippleDrawable = this.materialDrawable;
        Drawable mask;
        ButtonView shapeableMask;
        // The mask is found by the platform mask layer id that the RippleDrawable constructor
        // gives its mask argument; it is used only if it implements ButtonView.
        if (rippleDrawable != null && (mask = rippleDrawable.findDrawableByLayerId(android.R.id.mask)) instanceof ButtonView) {
            shapeableMask = (ButtonView) mask;
        } else {
            shapeableMask = null;
        }
        if (shapeableMask != null) {
            ColorSource shapeAppearanceModel = this.shapeAppearanceModel;
            // A ShapeLayerDrawable mask takes the full model and override; any other ButtonView
            // only gets the model's default.
            if (shapeableMask instanceof ShapeLayerDrawable) {
                ShapeLayerDrawable maskShape = (ShapeLayerDrawable) shapeableMask;
                maskShape.setShapeAppearanceList(shapeAppearanceModel);
                AppearanceOverride appearanceOverride = this.appearanceOverride;
                if (appearanceOverride != null) {
                    maskShape.setAppearanceOverride(appearanceOverride);
                }
            } else {
                shapeableMask.setShapeAppearanceModel(shapeAppearanceModel.getDefault());
            }
        }
    }

    public final void updateEnclosedShapeAppearance() {
        // Stays 0 unless shouldDrawSurfaceColorStroke asks for the theme color.
        int surfaceStrokeColor = 0;
        // Refreshes only the stroke width and color of the existing layers. The surface layer is
        // touched only when the background layer exists, and both are skipped before the first
        // build.
        ShapeLayerDrawable backgroundDrawable = unwrapMaterialDrawable(false);
        ShapeLayerDrawable surfaceDrawable = unwrapMaterialDrawable(true);
        if (backgroundDrawable != null) {
            float strokeWidth = this.borderWidth;
            ColorStateList strokeColor = this.strokeColor;
            backgroundDrawable.drawableState.strokeWidth = strokeWidth;
            backgroundDrawable.invalidateSelf();
            ShapeDrawableState backgroundState = backgroundDrawable.drawableState;
            if (backgroundState.strokeColor != strokeColor) {
                backgroundState.strokeColor = strokeColor;
                backgroundDrawable.onStateChange(backgroundDrawable.getState());
            }
            if (surfaceDrawable != null) {
                float surfaceStrokeWidth = this.borderWidth;
                if (this.shouldDrawSurfaceColorStroke) {
                    View view = this.button;
                    surfaceStrokeColor = ThemeColors.resolveColor(view.getContext(), AttrResolver.resolveAttribute(view, R.attr.colorSurface));
                }
                surfaceDrawable.drawableState.strokeWidth = surfaceStrokeWidth;
                surfaceDrawable.invalidateSelf();
                ColorStateList surfaceStrokeColors = ColorStateList.valueOf(surfaceStrokeColor);
                ShapeDrawableState surfaceState = surfaceDrawable.drawableState;
                if (surfaceState.strokeColor != surfaceStrokeColors) {
                    surfaceState.strokeColor = surfaceStrokeColors;
                    surfaceDrawable.onStateChange(surfaceDrawable.getState());
                }
            }
        }
    }
}
