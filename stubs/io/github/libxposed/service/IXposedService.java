/*
 * Stand-in for the hook framework's IXposedService binder interface (libxposed service), written
 * for this project; only the members the module calls. StandInXposedService implements it.
 */
package io.github.libxposed.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IXposedService extends IInterface {
    int getApiVersion() throws RemoteException;

    String getFrameworkName() throws RemoteException;

    long getFrameworkVersionCode() throws RemoteException;
}
