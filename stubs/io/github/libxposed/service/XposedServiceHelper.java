/*
 * Stand-in for the hook framework's XposedServiceHelper (libxposed service), written for this
 * project; only the members the module calls. Its start-up code reads the two static fields:
 * pendingServices holds services handed in before any listener is set, serviceListener is the one
 * listener. The framework's part, handing a service in, is onServiceReceived.
 */
package io.github.libxposed.service;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    /** Services received while serviceListener is null; guarded by synchronizing on this set. */
    public static final HashSet<XposedService> pendingServices = new HashSet<>();

    /** The listener; set under the lock of pendingServices. */
    public static volatile OnServiceListener serviceListener;

    private XposedServiceHelper() {
    }

    /** Sets the listener and binds every queued service, dropping one whose binding throws. */
    public static void registerListener(OnServiceListener listener) {
        synchronized (pendingServices) {
            serviceListener = listener;
            for (XposedService service : pendingServices) {
                try {
                    bind(service);
                } catch (Throwable e) {
                    Log.e("XposedServiceHelper", "registerListener", e);
                }
            }
            pendingServices.clear();
        }
    }

    /**
     * The framework's part: hands a service to the module. Without a listener it is queued in
     * pendingServices; otherwise a death recipient is linked to its binder and the listener is told.
     */
    public static void onServiceReceived(XposedService service) {
        synchronized (pendingServices) {
            if (serviceListener == null) {
                pendingServices.add(service);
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
            OnServiceListener listener = serviceListener;
            if (listener != null) {
                listener.onServiceDied(service);
            }
        }, 0);
        serviceListener.onServiceBind(service);
    }
}
