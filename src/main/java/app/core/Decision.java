/*
 * Immutable value with an allowed flag, a crash count, a blocked flag and a flag for a reset
 * caused by an update. equals, hashCode and toString cover all four fields.
 */
package app.core;

public final class Decision {
    public final boolean allowed;
    public final boolean blocked;
    public final int crashes;
    public final boolean resetByUpdate;

    /**
     * The parameter order (allowed, crashes, blocked, resetByUpdate) differs from the field order,
     * so callers must follow the parameters.
     */
    public Decision(boolean allowed, int crashes, boolean blocked, boolean resetByUpdate) {
        this.allowed = allowed;
        this.crashes = crashes;
        this.blocked = blocked;
        this.resetByUpdate = resetByUpdate;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Decision)) {
            return false;
        }
        Decision decision = (Decision) object;
        return allowed == decision.allowed && crashes == decision.crashes && blocked == decision.blocked && resetByUpdate == decision.resetByUpdate;
    }

    public final int hashCode() {
        // 31-based combination in the order allowed, crashes, blocked, resetByUpdate, and it wraps
        // on int overflow. Example with all flags false and crashes 0: 1237·31 = 38347, ·31 =
        // 1188757, +1237 = 1189994, ·31 = 36889814, +1237 = 36891051.
        return Boolean.hashCode(resetByUpdate) + ((Boolean.hashCode(blocked) + ((Integer.hashCode(crashes) + (Boolean.hashCode(allowed) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Decision(allowed=" + allowed + ", crashes=" + crashes + ", blocked=" + blocked + ", resetByUpdate=" + resetByUpdate + ")";
    }
}
