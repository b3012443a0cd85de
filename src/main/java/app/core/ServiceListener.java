/*
 * The module app's listener for framework services: FrameworkServiceConnection's listener for the
 * app's package, which logs a bound service's metadata and a dead one as disconnected.
 */
package app.core;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import net.renvezo.appbatterytools.FrameworkServiceConnection;

public final class ServiceListener implements XposedServiceHelper.OnServiceListener {
    public String packageName;
    private XposedServiceHelper.OnServiceListener connection;

    private synchronized XposedServiceHelper.OnServiceListener connection() {
        if (connection == null) connection = FrameworkServiceConnection.INSTANCE.listener(packageName);
        return connection;
    }

    @Override
    public void onServiceBind(XposedService service) {
        connection().onServiceBind(service);
    }

    @Override
    public void onServiceDied(XposedService service) {
        connection().onServiceDied(service);
    }
}
