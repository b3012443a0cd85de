/*
 * Font-load callback that marks its FontState dirty and asks the state's drawable to redraw.
 * Failures always do this; a successful load does it only when not delivered immediately.
 */
package app.core;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class FontCallbackView extends ColorMath {
   public FontState fontState;

   @Override
   public final void onFontRetrievalFailed(int reason) {
      FontState state = this.fontState;
      state.dirty = true;
      // get may return null, in which case only the dirty flag is set.
      Drawable drawable = (InvalidatingDrawable)state.drawableRef.get();
      if (drawable != null) {
         drawable.invalidateSelf();
      }
   }

   @Override
   public final void onFontRetrieved(Typeface typeface, boolean immediate) {
      if (!immediate) {
         FontState state = this.fontState;
         state.dirty = true;
         Drawable drawable = (InvalidatingDrawable)state.drawableRef.get();
         if (drawable != null) {
            drawable.invalidateSelf();
         }
      }
   }
}
