/*
 * Runs when the hook framework retires its session: it stops the HookInstaller in owner, so no
 * purge stays scheduled or starts again, and unhooks its hooks.
 */
package app.core;

import io.github.libxposed.api.XposedInterface;

public final class Finisher implements Runnable {
    public final byte kind;
    public Object owner;

    public Finisher(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        HookInstaller installer = (HookInstaller) owner;
        installer.stopped = true;
        installer.mainHandler.removeCallbacks(installer.pendingPurge);
        for (Object handle : installer.hookHandles) ((XposedInterface.HookHandle) handle).unhook();
    }
}
