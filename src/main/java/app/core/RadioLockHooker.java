/*
 * One hooker class whose behaviour is chosen by the mode byte, with per-thread state kept in the
 * ThreadLocal. Mode 0 runs the call, then counts an acquire if the receiver is the lock held by
 * the thread's NotificationToast. Mode 1 marks the thread TRUE while the call runs. Any other mode
 * counts BLE scan calls whose scanner and callback belong to the thread's ScanSession, and
 * records their exceptions instead of throwing them.
 */
package app.core;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.net.wifi.WifiManager;

import io.github.libxposed.api.XposedInterface;

public final class RadioLockHooker implements XposedInterface.Hooker {

    public final byte mode;
    /**
     * Holds a NotificationToast, a Boolean or a ScanSession depending on mode, and must be
     * assigned before intercept runs.
     */
    public ThreadLocal state;

    public RadioLockHooker(byte mode) {
        this.mode = mode;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) {
        WifiManager.MulticastLock multicastLock;
        switch (mode) {
            case 0:
                Object proceed = chain.proceed();
                Object thisObject = chain.getThisObject();
                if (thisObject instanceof WifiManager.MulticastLock) {
                    multicastLock = (WifiManager.MulticastLock) thisObject;
                } else {
                    multicastLock = null;
                }
                if (multicastLock != null) {
                    NotificationToast notificationToast = (NotificationToast) state.get();
                    if (notificationToast != null && multicastLock == notificationToast.lock) {
                        notificationToast.acquireCount++;
                    }
                }
                return proceed;
            case 1:
                Boolean previous = (Boolean) state.get();
                state.set(Boolean.TRUE);
                try {
                    return chain.proceed();
                } finally {
                    // The saved value is restored rather than cleared, so nested calls unwind
                    // correctly: the inner call restores TRUE and the outer call restores null.
                    state.set(previous);
                }
            default:
                ScanSession session = (ScanSession) state.get();
                if (session == null) {
                    return chain.proceed();
                }
                Object scannerObject = chain.getThisObject();
                BluetoothLeScanner bleScanner = scannerObject instanceof BluetoothLeScanner ? (BluetoothLeScanner) scannerObject : null;
                Object callbackArg = chain.getArgs().get(0);
                ScanCallback scanCallback = callbackArg instanceof ScanCallback ? (ScanCallback) callbackArg : null;
                if (bleScanner == session.scanner && scanCallback != null && session.callbacks.contains(scanCallback)) {
                    session.scanCount++;
                    try {
                        return chain.proceed();
                    } catch (Exception e) {
                        session.errorCount++;
                        if (session.lastError == null) {
                            session.lastError = e;
                        }
                        // The exception is swallowed and the caller gets null; errorCount counts
                        // every failure, but lastError keeps only the first.
                        return null;
                    }
                }
                return chain.proceed();
        }
    }
}
