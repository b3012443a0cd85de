/*
 * Gives byte arrays a total order through the raw Comparator interface, so any other argument type
 * fails with ClassCastException.
 */
package app.core;

import java.util.Comparator;

// Orders shorter arrays first, then compares equal-length arrays byte by byte (signed).
public final class ByteArrayComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        byte[] left = (byte[]) first;
        byte[] right = (byte[]) second;
        if (left.length == right.length) {
            for (int i = 0; i < left.length; i++) {
                byte leftByte = left[i];
                byte rightByte = right[i];
                if (leftByte != rightByte) {
                    // Signed difference: 0x7F against 0x80 (-128) gives 255, so the high-bit byte
                    // sorts first.
                    return leftByte - rightByte;
                }
            }
            return 0;
        }
        // Lengths 2 and 5 give -3 whatever the contents.
        return left.length - right.length;
    }
}
