/*
 * Consumer that tells the host's fragment controller the host changed, whether it receives a
 * Configuration (mode 0) or an Intent (any other mode); host must be set before accept.
 */
package app.core;

import android.content.Intent;
import android.content.res.Configuration;

public final class FragmentConfigConsumer implements ObjectConsumer {
   public final byte mode;
   public FragmentHost host;

   public FragmentConfigConsumer(byte mode) {
      this.mode = mode;
   }

   @Override
   public final void accept(Object value) {
      byte mode = this.mode;
      FragmentHostBase host = this.host;
      switch(mode) {
      // The casts only check the value's type; the value itself is not used.
      case 0:
         Configuration configuration = (Configuration)value;
         host.mFragments.onHostChanged();
         return;
      default:
         Intent intent = (Intent)value;
         host.mFragments.onHostChanged();
         return;
      }
   }
}
