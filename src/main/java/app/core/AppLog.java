/*
 * Logs module messages under the app's tag; an instance of kind 1 makes the monitor object for a
 * new cache file path.
 */
package app.core;

import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class AppLog implements Function1<Object, Object> {
    public final byte kind;

    public AppLog(byte kind) {
        this.kind = kind;
    }

    public static void log(String message) {
        Log.w("AppBatteryTools", message);
    }

    @Override
    public Object invoke(Object key) {
        return new Object();
    }
}
