/*
 * Pairs a Bluetooth LE scanner with its set of scan callbacks, plus scan and error counts and the
 * last exception for callers to update.
 */
package app.core;

import android.bluetooth.le.BluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ScanSession {
    public final Set callbacks;
    public final BluetoothLeScanner scanner;
    public int scanCount, errorCount;
    public Exception lastError;

    public ScanSession(BluetoothLeScanner scanner, ArrayList callbacks) {
        this.scanner = scanner;
        // Identity set: callbacks match by reference, not by equals.
        Set callbackSet = Collections.newSetFromMap(new IdentityHashMap());
        callbackSet.addAll(callbacks);
        this.callbacks = callbackSet;
    }
}
