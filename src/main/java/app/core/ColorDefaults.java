/*
 * The dynamic-colour overlay used when the activity's theme names none.
 */
package app.core;

import net.renvezo.appbatterytools.R;

public abstract class ColorDefaults {
    public static final int value = R.style.DynamicColors;
}
