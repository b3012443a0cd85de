/*
 * Value holder reporting the lists named killedPids and failedPids, plus whether root was
 * unavailable, with equality, hashing and text output that use all three fields.
 */
package app.core;

import java.util.List;

public final class KillResult {
    public final List killedPids;
    public final List failedPids;
    public final boolean rootUnavailable;

    public KillResult(List killedPids, List failedPids, boolean rootUnavailable) {
        this.killedPids = killedPids;
        this.failedPids = failedPids;
        this.rootUnavailable = rootUnavailable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof KillResult) {
                KillResult otherResult = (KillResult) other;
                // List equality goes through AttrResolver.areEqual, and the flags must also match;
                // two references to the same object return true before any field is compared.
                if (AttrResolver.areEqual(killedPids, otherResult.killedPids) && AttrResolver.areEqual(failedPids, otherResult.failedPids) && rootUnavailable == otherResult.rootUnavailable) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Gives (killedHash*31 + failedHash)*31 + the flag's hash; both lists must be non-null
        // here or this throws NullPointerException.
        int killedHash = killedPids.hashCode() * 31;
        int combinedHash = (failedPids.hashCode() + killedHash) * 31;
        return Boolean.hashCode(rootUnavailable) + combinedHash;
    }

    @Override
    public final String toString() {
        return "KillResult(killedPids=" + killedPids + ", failedPids=" + failedPids + ", rootUnavailable=" + rootUnavailable + ")";
    }
}
