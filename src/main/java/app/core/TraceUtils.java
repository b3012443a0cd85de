/*
 * Reports whether android.os.Trace tracing is currently enabled.
 */
package app.core;

import android.os.Trace;

public abstract class TraceUtils {
   public static boolean isTracing() {
      return Trace.isEnabled();
   }
}
