/*
 * The theme attribute through which a theme names its own dynamic-colour overlay.
 */
package app.core;

import net.renvezo.appbatterytools.R;

public abstract class ThemeOverlay {
    public static final int[] attributes = {R.attr.dynamicColorThemeOverlay};
}
