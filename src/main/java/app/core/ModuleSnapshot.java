/*
 * Immutable value record of ten fields describing a module's state, with field-by-field equality,
 * a hash over every field and a readable toString. copy builds a variant that keeps the first four
 * fields of an existing snapshot and takes the rest from arguments or, bit by bit under a mask,
 * from the source. The no-argument constructor gives defaults: -1 for both versions, the reset
 * epoch and the pid; an empty fingerprint; zero for counters and times; both flags false.
 */
package app.core;

public final class ModuleSnapshot {
    public final int moduleVersion;
    public final long hostVersion;
    public final String fingerprint;
    public final long resetEpoch;
    public final boolean pending;
    public final long pendingSince;
    public final int crashes;
    public final long firstCrashAt;
    public final boolean blocked;
    public final int pid;

    public ModuleSnapshot() {
        this(-1, -1L, "", -1L, false, 0L, 0, 0L, false, -1);
    }

    public ModuleSnapshot(int moduleVersion, long hostVersion, String fingerprint, long resetEpoch, boolean pending, long pendingSince, int crashes, long firstCrashAt, boolean blocked, int pid) {
        // fingerprint must not be null: getClass throws NullPointerException here, and hashCode
        // calls fingerprint.hashCode() with no check.
        fingerprint.getClass();
        this.moduleVersion = moduleVersion;
        this.hostVersion = hostVersion;
        this.fingerprint = fingerprint;
        this.resetEpoch = resetEpoch;
        this.pending = pending;
        this.pendingSince = pendingSince;
        this.crashes = crashes;
        this.firstCrashAt = firstCrashAt;
        this.blocked = blocked;
        this.pid = pid;
    }

    // Bits set in mask keep the corresponding field of the given snapshot.
    public static ModuleSnapshot copy(ModuleSnapshot snapshot, boolean pending, long pendingSince, int crashes, long firstCrashAt, boolean blocked, int pid, int mask) {
        // moduleVersion, hostVersion, fingerprint and resetEpoch always come from the source
        // snapshot; pending and pendingSince always come from the arguments, since no mask bit
        // covers them.
        int moduleVersion = snapshot.moduleVersion;
        long hostVersion = snapshot.hostVersion;
        String fingerprint = snapshot.fingerprint;
        long resetEpoch = snapshot.resetEpoch;
        // Mask bits 0x40, 0x80, 0x100 and 0x200 keep the source's crashes, firstCrashAt, blocked
        // and pid. For example, mask 0x240 keeps crashes and pid from the snapshot and takes
        // firstCrashAt and blocked from the arguments.
        int newCrashes = (mask & 0x40) != 0 ? snapshot.crashes : crashes;
        long newFirstCrashAt = (mask & 0x80) != 0 ? snapshot.firstCrashAt : firstCrashAt;
        boolean newBlocked = (mask & 0x100) != 0 ? snapshot.blocked : blocked;
        int newPid = (mask & 0x200) != 0 ? snapshot.pid : pid;
        return new ModuleSnapshot(moduleVersion, hostVersion, fingerprint, resetEpoch, pending, pendingSince, newCrashes, newFirstCrashAt, newBlocked, newPid);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ModuleSnapshot)) {
            return false;
        }
        ModuleSnapshot moduleSnapshot = (ModuleSnapshot) obj;
        // Fields are compared in declaration order and the first difference returns false; the
        // fingerprint goes through AttrResolver.equal, the rest through primitive equality.
        if (this.moduleVersion != moduleSnapshot.moduleVersion) {
            return false;
        }
        if (this.hostVersion != moduleSnapshot.hostVersion) {
            return false;
        }
        if (!AttrResolver.equal(this.fingerprint, moduleSnapshot.fingerprint)) {
            return false;
        }
        if (this.resetEpoch != moduleSnapshot.resetEpoch) {
            return false;
        }
        if (this.pending != moduleSnapshot.pending) {
            return false;
        }
        if (this.pendingSince != moduleSnapshot.pendingSince) {
            return false;
        }
        if (this.crashes != moduleSnapshot.crashes) {
            return false;
        }
        if (this.firstCrashAt != moduleSnapshot.firstCrashAt) {
            return false;
        }
        if (this.blocked != moduleSnapshot.blocked) {
            return false;
        }
        return this.pid == moduleSnapshot.pid;
    }

    @Override
    public final int hashCode() {
        // 31-multiplier fold in declaration order: start from moduleVersion, then for each next
        // field multiply the running value by 31 and add that field's hash, ending with pid.
        // Snapshots equal under equals therefore hash alike.
        return Integer.hashCode(this.pid) + ((Boolean.hashCode(this.blocked) + ((Long.hashCode(this.firstCrashAt) + ((Integer.hashCode(this.crashes) + ((Long.hashCode(this.pendingSince) + ((Boolean.hashCode(this.pending) + ((Long.hashCode(this.resetEpoch) + ((this.fingerprint.hashCode() + ((Long.hashCode(this.hostVersion) + (Integer.hashCode(this.moduleVersion) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Output has the form Snapshot(moduleVersion=..., hostVersion=..., ..., pid=...), with all
        // ten fields in declaration order.
        StringBuilder sb = new StringBuilder("Snapshot(moduleVersion=");
        sb.append(this.moduleVersion);
        sb.append(", hostVersion=");
        sb.append(this.hostVersion);
        sb.append(", fingerprint=");
        sb.append(this.fingerprint);
        sb.append(", resetEpoch=");
        sb.append(this.resetEpoch);
        sb.append(", pending=");
        sb.append(this.pending);
        sb.append(", pendingSince=");
        sb.append(this.pendingSince);
        sb.append(", crashes=");
        sb.append(this.crashes);
        sb.append(", firstCrashAt=");
        sb.append(this.firstCrashAt);
        sb.append(", blocked=");
        sb.append(this.blocked);
        sb.append(", pid=");
        sb.append(this.pid);
        sb.append(")");
        return sb.toString();
    }
}
