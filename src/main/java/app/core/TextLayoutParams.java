/*
 * Groups a TextPaint with a text direction, break strategy and hyphenation frequency, and gives
 * them value semantics by comparing paint attributes instead of the paint object. equals, hashCode
 * and toString all read from paint, so paint must be set before any of them is called.
 */
package app.core;

import android.graphics.Paint;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
   public int breakStrategy;
   public int hyphenationFrequency;
   public TextPaint paint;
   public TextDirectionHeuristic textDirection;

   @Override
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      }

      if (!(other instanceof TextLayoutParams)) {
         return false;
      }

      TextLayoutParams params = (TextLayoutParams)other;
      Paint paint = this.paint;
      Paint otherPaint = params.paint;
      // Float attributes use ==, so they must match exactly; font feature settings use
      // TextUtils.equals, which treats two nulls as equal, and typefaces are compared with equals
      // after a null check.
      if (this.breakStrategy == params.breakStrategy && this.hyphenationFrequency == params.hyphenationFrequency
            && paint.getTextSize() == otherPaint.getTextSize() && paint.getTextScaleX() == otherPaint.getTextScaleX()
            && paint.getTextSkewX() == otherPaint.getTextSkewX() && paint.getLetterSpacing() == otherPaint.getLetterSpacing()
            && TextUtils.equals(paint.getFontFeatureSettings(), otherPaint.getFontFeatureSettings())
            && paint.getFlags() == otherPaint.getFlags() && paint.isElegantTextHeight() == otherPaint.isElegantTextHeight()
            && paint.getTextLocales().equals(otherPaint.getTextLocales())
            && (paint.getTypeface() == null ? otherPaint.getTypeface() == null : paint.getTypeface().equals(otherPaint.getTypeface()))) {
         // Text direction heuristics are compared by identity.
         return this.textDirection == params.textDirection;
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // Objects.hash combines the eleven boxed values; a null typeface contributes 0.
      Object[] values = new Object[11];
      Paint paint = this.paint;
      values[0] = paint.getTextSize();
      values[1] = paint.getTextScaleX();
      values[2] = paint.getTextSkewX();
      values[3] = paint.getLetterSpacing();
      values[4] = paint.getFlags();
      values[5] = paint.getTextLocales();
      values[6] = paint.getTypeface();
      values[7] = paint.isElegantTextHeight();
      values[8] = this.textDirection;
      values[9] = this.breakStrategy;
      values[10] = this.hyphenationFrequency;
      return Objects.hash(values);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("{");
      Paint paint = this.paint;
      builder.append("textSize=").append(paint.getTextSize());
      builder.append(", textScaleX=").append(paint.getTextScaleX());
      builder.append(", textSkewX=").append(paint.getTextSkewX());
      builder.append(", letterSpacing=").append(paint.getLetterSpacing());
      builder.append(", elegantTextHeight=").append(paint.isElegantTextHeight());
      builder.append(", textLocale=").append(paint.getTextLocales());
      builder.append(", typeface=").append(paint.getTypeface());
      // toString also reports font variation settings, which equals and hashCode do not read.
      builder.append(", variationSettings=").append(paint.getFontVariationSettings());
      builder.append(", textDir=").append(this.textDirection);
      builder.append(", breakStrategy=").append(this.breakStrategy);
      builder.append(", hyphenationFrequency=").append(this.hyphenationFrequency);
      return builder.append("}").toString();
   }
}
