/*
 * Static helper that computes a radius: 1.5 times size, plus about 0.29 of the corner radius when
 * corner padding is requested.
 */
package app.core;

import android.graphics.drawable.Drawable;

public abstract class ElevationDrawable extends Drawable {
   public static final int INSTANCE = 0;

   /**
    * Example: size 4 and cornerRadius 10 give 6 without padding and about 8.93 with it.
    */
   public static float computeRadius(float size, float cornerRadius, boolean addCornerPadding) {
      float scaled = size * 1.5F;
      // 0.2928932188134524 is 1 - cos(45 degrees).
      return addCornerPadding ? (float)(0.2928932188134524 * cornerRadius + scaled) : scaled;
   }
}
