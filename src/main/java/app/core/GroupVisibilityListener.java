/*
 * Drives a container's layout suppression from transition callbacks. It passes false on start and
 * pause and true on resume, then detaches itself when the transition ends.
 */
package app.core;

import android.view.ViewGroup;

public final class GroupVisibilityListener extends TransitionBase2 {
   public boolean attached;
   public ViewGroup container;

   @Override
   public final void onTransitionStart(Transition transition) {
      ViewGroupHelper.setLayoutSuppressed(this.container, false);
      this.attached = true;
   }

   @Override
   public final void onTransitionPause() {
      ViewGroupHelper.setLayoutSuppressed(this.container, false);
   }

   @Override
   public final void onTransitionResume() {
      ViewGroupHelper.setLayoutSuppressed(this.container, true);
      this.attached = false;
   }

   @Override
   public final void onTransitionEnd(Transition transition) {
      // attached is set in onTransitionStart and cleared in onTransitionResume, so the end callback
      // passes false itself when start never ran or a resume suppressed layout again.
      if (!this.attached) {
         ViewGroupHelper.setLayoutSuppressed(this.container, false);
      }
      transition.removeListener(this);
   }
}
