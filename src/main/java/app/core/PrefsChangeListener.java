/*
 * Preference listener that answers a change of one key by posting task on handler, so the change
 * is taken up on the handler's thread; CleanupTask unregisters it and removes the posted task.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Handler;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public Handler handler;
    public Runnable task;
    public String key;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changed) {
        // A null key means the file was cleared, which changes this key as well.
        if (changed == null || changed.equals(key)) {
            handler.removeCallbacks(task);
            handler.post(task);
        }
    }
}
