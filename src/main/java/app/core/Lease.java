/*
 * Value pair of a client and a callback, with equals, hashCode and toString all based on both
 * fields.
 */
package app.core;

public final class Lease {
    public Object client;
    public Object callback;

    @Override
    public final boolean equals(Object value) {
        if (this != value) {
            if ((value instanceof Lease)) {
                Lease leaseValue = (Lease)value;
                // Both fields must be non-null, because equals and hashCode call methods on them
                // directly.
                if (client.equals(leaseValue.client)) {
                    if (callback.equals(leaseValue.callback)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes as 31 times the client hash plus the callback hash: hashes 2 and
        // 5 give 67.
        return ((client.hashCode() * 31) + callback.hashCode());
    }

    @Override
    public final String toString() {
        return ("Lease(client=" + client + ", callback=" + callback + ")");
    }
}
