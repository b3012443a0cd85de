/*
 * Stand-in for the hook framework's XposedServiceHelper (libxposed service), written for this
 * project; only the members the module calls, under the short field names its start-up code uses:
 * a holds services handed in before any listener is set, b is the one listener. The framework's
 * part, handing a service in, is onServiceReceived.
 */
package io.github.libxposed.service;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);

        /** The short name the module's start-up code calls; the same as onServiceBind. */
        default void b(XposedService service) {
            onServiceBind(service);
        }
    }

    /** Services received while b is null; guarded by synchronizing on this set. */
    public static final HashSet<XposedService> a = new HashSet<>();

    /** The listener; set under the lock of a. */
    public static volatile OnServiceListener b;

    private XposedServiceHelper() {
    }

    /** Sets the listener and binds every queued service, dropping one whose binding throws. */
    public static void registerListener(OnServiceListener listener) {
        synchronized (a) {
            b = listener;
            for (XposedService service : a) {
                try {
                    bind(service);
                } catch (Throwable e) {
                    Log.e("XposedServiceHelper", "registerListener", e);
                }
            }
            a.clear();
        }
    }

    /**
     * The framework's part: hands a service to the module. Without a listener it is queued in a;
     * otherwise a death recipient is linked to its binder and the listener is told.
     */
    public static void onServiceReceived(XposedService service) {
        synchronized (a) {
            if (b == null) {
                a.add(service);
                return;
            }
            try {
                bind(service);
            } catch (Throwable e) {
                Log.e("XposedServiceHelper", "onServiceReceived", e);
            }
        }
    }

    private static void bind(XposedService service) throws RemoteException {
        service.raw.asBinder().linkToDeath(() -> {
            OnServiceListener listener = b;
            if (listener != null) {
                listener.onServiceDied(service);
            }
        }, 0);
        b.onServiceBind(service);
    }
}
