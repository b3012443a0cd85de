/*
 * Grants each installed target app read permission on the module provider's URI so it can read its
 * configuration. A package that is not installed is skipped, because getApplicationInfo throws
 * NameNotFoundException before the grant.
 */
package net.renvezo.appbatterytools

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.core.AppTarget
import app.core.KnownApps

object ConfigurationAccess {
    const val REQUEST = "net.renvezo.appbatterytools.REQUEST_CONFIGURATION_ACCESS"

    fun grant(context: Context) {
        KnownApps.apps.forEach { target ->
            target as AppTarget
            try {
                context.packageManager.getApplicationInfo(target.packageName, 0)
                context.grantUriPermission(
                    target.packageName,
                    ModuleProvider.URI,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
    }
}
