/*
 * Stand-in framework side of IXposedService (libxposed service), written for this project: a
 * local Binder that answers with fixed metadata and can be made to die, which runs the death
 * recipients linked to it. Meant for Robolectric, where Binder can be built.
 */
package io.github.libxposed.service;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public final class StandInXposedService extends Binder implements IXposedService {
    private final int apiVersion;
    private final String frameworkName;
    private final long frameworkVersionCode;
    private final List<IBinder.DeathRecipient> recipients = new ArrayList<>();
    private boolean dead;

    public StandInXposedService(int apiVersion, String frameworkName, long frameworkVersionCode) {
        this.apiVersion = apiVersion;
        this.frameworkName = frameworkName;
        this.frameworkVersionCode = frameworkVersionCode;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int getApiVersion() throws DeadObjectException {
        checkAlive();
        return apiVersion;
    }

    @Override
    public String getFrameworkName() throws DeadObjectException {
        checkAlive();
        return frameworkName;
    }

    @Override
    public long getFrameworkVersionCode() throws DeadObjectException {
        checkAlive();
        return frameworkVersionCode;
    }

    /** Linking to a dead binder throws DeadObjectException, as IBinder.linkToDeath declares. */
    @Override
    public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        synchronized (recipients) {
            if (dead) {
                throw StandInXposedService.<RuntimeException>sneaky(new DeadObjectException());
            }
            recipients.add(recipient);
        }
    }

    @Override
    public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
        synchronized (recipients) {
            return recipients.remove(recipient);
        }
    }

    @Override
    public boolean isBinderAlive() {
        synchronized (recipients) {
            return !dead;
        }
    }

    @Override
    public boolean pingBinder() {
        return isBinderAlive();
    }

    /** Makes the service die: later calls fail and each linked recipient's binderDied runs once. */
    public void kill() {
        List<IBinder.DeathRecipient> linked;
        synchronized (recipients) {
            if (dead) {
                return;
            }
            dead = true;
            linked = new ArrayList<>(recipients);
            recipients.clear();
        }
        for (IBinder.DeathRecipient recipient : linked) {
            recipient.binderDied();
        }
    }

    private void checkAlive() throws DeadObjectException {
        synchronized (recipients) {
            if (dead) {
                throw new DeadObjectException();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
