/*
 * Unchecked exception for service failures, letting a RemoteException or other cause propagate
 * without throws clauses; the RemoteException constructor adds a fixed message.
 */
package app.core;

import android.os.RemoteException;

/**
 * Unchecked wrapper for Xposed service failures.
 */
public final class XposedServiceException extends RuntimeException {

    public XposedServiceException(RemoteException cause) {
        super("Xposed service error", cause);
    }

    public XposedServiceException() {}

    public XposedServiceException(String message) {
        super(message);
    }

    public XposedServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public XposedServiceException(Throwable cause) {
        super(cause);
    }
}
