/*
 * Tells the installed service listener that the framework service's binder died.
 */
package app.core;

import android.os.IBinder;

import io.github.libxposed.service.XposedServiceHelper;

public final class DeathHandler implements IBinder.DeathRecipient {
    public final byte kind;
    public ServiceHolder holder;

    public DeathHandler(byte kind) {
        this.kind = kind;
    }

    @Override
    public void binderDied() {
        XposedServiceHelper.OnServiceListener listener = XposedServiceHelper.serviceListener;
        if (listener != null) listener.onServiceDied(holder);
    }
}
