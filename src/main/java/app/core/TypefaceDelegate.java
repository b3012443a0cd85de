/*
 * Receives the outcome of a font load for a TextFontState. On success it stores the typeface with
 * the state's style applied and passes it to the wrapped delegate; on failure it passes the reason
 * on. Both paths mark the font as resolved.
 */
package app.core;

import android.graphics.Typeface;

public final class TypefaceDelegate extends ThemeColors {
    public TextFontState state;
    public ThemeColors delegate;

    @Override
    public final void setTypeface(Typeface typeface) {
        this.state.typeface = Typeface.create(typeface, this.state.style);
        this.state.fontResolved = true;
        this.delegate.onTypefaceReady(this.state.typeface, false);
    }

    @Override
    public final void onTypefaceFailed(int reason) {
        this.state.fontResolved = true;
        this.delegate.onTypefaceFailed(reason);
    }
}
