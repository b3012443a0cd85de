/*
 * Immutable pair of counts, removals requested and removals failed, with equality, hashing and
 * text form all built from both values.
 */
package app.core;

public final class RemovalResult {
    public final int failed;
    public final int requested;

    public RemovalResult(int requested, int failed) {
        this.requested = requested;
        this.failed = failed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemovalResult)) {
            return false;
        }
        RemovalResult removalResult = (RemovalResult) obj;
        if (this.requested != removalResult.requested) {
            return false;
        }
        return this.failed == removalResult.failed;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * requested + failed, so requested=2, failed=1 hashes to 63; this agrees
        // with equals, which compares both fields.
        return Integer.hashCode(this.failed) + (Integer.hashCode(this.requested) * 31);
    }

    @Override
    public final String toString() {
        return "Removal(requested=" + this.requested + ", failed=" + this.failed + ")";
    }
}
