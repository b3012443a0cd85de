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

    public ScanSession(BluetoothLeScanner bluetoothLeScanner, ArrayList arrayList) {
        this.scanner = bluetoothLeScanner;
        // Identity set: callbacks match by reference, not by equals.
        Set newSetFromMap = Collections.newSetFromMap(new IdentityHashMap());
        newSetFromMap.addAll(arrayList);
        this.callbacks = newSetFromMap;
    }
}
