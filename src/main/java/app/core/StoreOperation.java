/*
 * A step on the CrashGuard record of this app, run by ModuleStateStore.runLocked. Kind 0 starts a
 * run: a record of another module or host version or system build, or one older than the reset
 * epoch, starts over; a run still pending from another process counts as a crash, and the third
 * crash blocks the hooks until a newer reset epoch. An allowed run is recorded as pending for its
 * process; the Decision is returned. Kind 1 marks the pending run of process value healthy, which
 * clears the crashes, and returns whether that run was still pending.
 */
package app.core;

public final class StoreOperation implements Producer {
    public final byte kind;
    public ModuleStateStore store;
    public int value;
    /** Kind 0: the versions, fingerprint and reset epoch of this run, its start as pendingSince and its pid. */
    public ModuleSnapshot run;

    public StoreOperation(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object produce() {
        ModuleSnapshot state = store.readState();
        if (kind == 1) {
            if (!state.pending || state.pid != value) return false;
            store.writeState(ModuleSnapshot.copy(state, false, 0L, 0, 0L, false, value, 0));
            return true;
        }
        boolean update = state.moduleVersion != run.moduleVersion || state.hostVersion != run.hostVersion || !state.fingerprint.equals(run.fingerprint);
        if (update || state.resetEpoch < run.resetEpoch) state = ModuleSnapshot.copy(run, false, 0L, 0, 0L, false, -1, 0);
        int crashes = state.crashes;
        long firstCrashAt = state.firstCrashAt;
        if (state.pending && state.pid != run.pid && ++crashes == 1) firstCrashAt = run.pendingSince;
        boolean blocked = state.blocked || crashes >= 3;
        store.writeState(ModuleSnapshot.copy(state, !blocked, blocked ? 0L : run.pendingSince, crashes, firstCrashAt, blocked, run.pid, 0));
        return new Decision(!blocked, crashes, blocked, update);
    }
}
