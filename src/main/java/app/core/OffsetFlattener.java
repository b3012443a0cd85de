/*
 * Collapses a chain of offset corner sizes into one wrapper measured against the owner's offset.
 * Percentage radii pass through unchanged.
 */
package app.core;

public final class OffsetFlattener {
    public OffsetProvider owner;

    // Unwraps nested offset wrappers into a single one whose offset is the sum of theirs,
    // starting from the negated owner offset.
    public final CornerSize flatten(CornerSize cornerSize) {
        if (cornerSize instanceof PercentageRadius) {
            return cornerSize;
        }
        OffsetCornerSize result = new OffsetCornerSize();
        // Owner offset 4, with wrappers of offset 3 and 5 around a base, gives -4 + 3 + 5 = 4.
        float total = -this.owner.getOffset();
        while (cornerSize instanceof OffsetCornerSize) {
            OffsetCornerSize wrapper = (OffsetCornerSize) cornerSize;
            cornerSize = wrapper.base;
            total += wrapper.offset;
        }
        // A base that is not a wrapper is still wrapped, with an offset equal to the negated owner
        // offset.
        result.base = cornerSize;
        result.offset = total;
        return result;
    }
}
