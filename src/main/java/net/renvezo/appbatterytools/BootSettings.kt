/*
 * Persists, in private preferences, whether the app starts on boot.
 */
package net.renvezo.appbatterytools

import android.content.Context

object BootSettings {
    private const val PREFERENCES = "startup"
    private const val ENABLED = "start_on_boot"

    /**
     * Defaults to true when never set.
     */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean(ENABLED, enabled).apply()
}
