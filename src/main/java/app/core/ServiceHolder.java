/*
 * A framework service handed to the module, with the raw binder interface that the start-up code
 * links its death handler to.
 */
package app.core;

import io.github.libxposed.service.IXposedService;
import io.github.libxposed.service.XposedService;

public final class ServiceHolder extends XposedService {
    public final IXposedService service;

    public ServiceHolder(IXposedService service) {
        super(service);
        this.service = service;
    }
}
