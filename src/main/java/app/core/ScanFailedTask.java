/*
 * A Runnable that reports a scan failure to the ScanCallback in callback, with
 * SCAN_FAILED_ALREADY_STARTED for type 0 and SCAN_FAILED_APPLICATION_REGISTRATION_FAILED for any
 * other type.
 */
package app.core;

import android.bluetooth.le.ScanCallback;

public final class ScanFailedTask implements Runnable {

    public final byte type;

    public Object callback;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((ScanCallback) this.callback).onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
                break;
            default:
                ((ScanCallback) this.callback).onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
                break;
        }
    }

    public ScanFailedTask(final byte type) {
        this.type = type;
    }
}
