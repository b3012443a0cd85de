/*
 * A Producer kept by a HookEntry as the action that waits for the user to unlock. Kind 3 installs
 * the entry's hooks for its package, collecting their undo actions in payload.
 */
package app.core;

import java.util.List;

import net.renvezo.appbatterytools.HookEntry;

public final class PendingTask implements Producer {
    public final byte kind;
    public HookEntry owner;
    public List payload;

    public PendingTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object produce() {
        owner.installHooks(payload);
        return null;
    }
}
