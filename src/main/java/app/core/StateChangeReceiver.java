/*
 * Broadcast receiver whose kind byte decides how owner is used. Kind 0 calls refresh on a
 * BroadcastRegistrar for any broadcast. Kind 1 clears a BleHookManager's cached entries when the
 * Bluetooth adapter state changes. Other kinds call produce on a Producer when the user-unlocked
 * action arrives. owner is cast on each delivery, so its type must match the kind.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StateChangeReceiver extends BroadcastReceiver {
    public final byte kind;
    public final Object owner;

    public StateChangeReceiver(Object owner, byte kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (kind == 0) {
            ((BroadcastRegistrar) owner).refresh();
            return;
        }
        int state;
        if (kind == 1) {
            String action = intent != null ? intent.getAction() : null;
            if (!Equality.areEqual(action, "android.bluetooth.adapter.action.STATE_CHANGED")) {
                return;
            }
            // -1 is the fallback when the extra is missing; it matches neither checked state, so
            // the cache is left alone.
            state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            // Bluetooth turned off or turning off: drop the cached entries
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                BleHookManager manager = (BleHookManager) owner;
                // The clear runs under the manager's lock, so it cannot interleave with other code
                // synchronized on that same lock.
                synchronized (manager.lock) {
                    manager.cache.entries.clear();
                }
            }
            return;
        }
        // Dereferencing both arguments makes a null context or intent fail here with a
        // NullPointerException.
        context.getClass();
        intent.getClass();
        String action = intent.getAction();
        if (Equality.areEqual(action, "android.intent.action.USER_UNLOCKED")) {
            ((Producer) owner).produce();
        }
    }
}
