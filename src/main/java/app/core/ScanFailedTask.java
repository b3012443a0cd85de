/*
 * A Runnable that reports a scan failure to the ScanCallback in target, with error code 1 for type
 * 0 and code 2 for any other type.
 */
package app.core;

import android.bluetooth.le.ScanCallback;

public final class ScanFailedTask implements Runnable {

    public final byte type;

    public Object target;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((ScanCallback) this.target).onScanFailed(1);
                break;
            default:
                ((ScanCallback) this.target).onScanFailed(2);
                break;
        }
    }

    public ScanFailedTask(final byte b) {
        this.type = b;
    }
}
