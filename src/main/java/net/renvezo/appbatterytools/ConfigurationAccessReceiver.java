/*
 * Grants read access on ModuleProvider.URI to every installed app in KnownApps.targets, either
 * after boot or package replacement, or on request from one of those apps. Apps whose package
 * lookup fails are treated as not installed and skipped.
 */
package net.renvezo.appbatterytools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import app.core.AppTarget;
import app.core.KnownApps;
import app.core.Equality;

public final class ConfigurationAccessReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Equality.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
                && !Equality.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            // A request is honoured only when the broadcasting uid matches the uid of some
            // installed target. The first match grants to all installed targets and returns; a
            // request that matches no target falls through and does nothing.
            if (Equality.areEqual(intent.getAction(), ConfigurationAccess.REQUEST)) {
                List<AppTarget> targets = KnownApps.apps;
                // Grant access only when the sender is one of the known target apps
                for (AppTarget sender : targets) {
                    try {
                        if (context.getPackageManager().getApplicationInfo(sender.packageName, 0).uid != getSentFromUid()) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    ConfigurationAccess.INSTANCE.grant(context);
                    return;
                }
            }
        } else if (!Equality.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
                || context.getSharedPreferences("startup", Context.MODE_PRIVATE).getBoolean("start_on_boot", true)) {
            ConfigurationAccess.INSTANCE.grant(context);
        }
    }
}
