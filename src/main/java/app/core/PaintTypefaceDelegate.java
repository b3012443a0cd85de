/*
 * Forwards text-layout calls to another ColorMath. setTypeface first has typefaceUpdater apply the
 * typeface with the context and paint, then forwards it with fakeBold. delegate and
 * typefaceUpdater must be set before use.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

public final class PaintTypefaceDelegate extends ColorMath {

    public Context context;
    public TextPaint paint;
    public ColorMath delegate;
    public TypefaceUpdater typefaceUpdater;

    @Override
    public void setMaxLines(int maxlines) {
        this.delegate.setMaxLines(maxlines);
    }

    @Override
    public void setTypeface(Typeface typeface, boolean fakeBold) {
        typefaceUpdater.update(context, paint, typeface);
        this.delegate.setTypeface(typeface, fakeBold);
    }
}
