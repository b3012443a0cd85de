/*
 * The provider's start-up work on its worker: kind 11 prepares every known target.
 */
package app.core;

import net.renvezo.appbatterytools.ModuleProvider;

public final class InitTask implements Runnable {
    public final byte kind;
    public final Object target;

    public InitTask(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ModuleProvider.bootstrap((ModuleProvider) target);
    }
}
