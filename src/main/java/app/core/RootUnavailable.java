/*
 * Value object carrying a detail string, compared and hashed on detail alone.
 */
package app.core;

public final class RootUnavailable extends Objects {
    public String detail;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RootUnavailable)) {
            return false;
        }
        RootUnavailable that = (RootUnavailable) other;
        return Objects.areEqual(detail, that.detail);
    }

    @Override
    public int hashCode() {
        // Hashing calls detail directly, so detail must be non-null here.
        return detail.hashCode();
    }

    @Override
    public String toString() {
        // For example, a detail of "x" gives "RootUnavailable(detail=x)".
        return StringUtils.concat("RootUnavailable(detail=", detail, ")");
    }

    public RootUnavailable() {
        super(0);
    }
}
