/*
 * Stand-in for the hook framework's XposedService (libxposed service), written for this project;
 * only the members the module calls. It wraps an IXposedService and turns a RemoteException from
 * it into an IllegalStateException.
 */
package io.github.libxposed.service;

import android.os.RemoteException;

public class XposedService {
    /** Read by XposedServiceHelper to link the death recipient. */
    final IXposedService raw;

    public XposedService(IXposedService service) {
        if (service == null) {
            throw new NullPointerException("service");
        }
        this.raw = service;
    }

    public final int getApiVersion() {
        try {
            return raw.getApiVersion();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String getFrameworkName() {
        try {
            return raw.getFrameworkName();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public final long getFrameworkVersionCode() {
        try {
            return raw.getFrameworkVersionCode();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
