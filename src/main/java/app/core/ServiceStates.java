/*
 * Holds a fixed set of seven state names, built once through ColorMath.setOf.
 */
package app.core;

import java.util.Set;

public abstract class ServiceStates {
   public static final Set states = ColorMath.setOf(new String[]{"ready", "discovery", "searches", "hostState", "error", "released", "updated"});
}
