/*
 * Sorted map from long keys to objects, held in parallel keys and values arrays searched by binary
 * search. A value equal to ThemeColors.TOMBSTONE marks a deleted entry, and needsCompaction
 * records that such entries may exist. size, keyAt, valueAt and a full put squeeze them out by
 * moving live entries down in order. put either fills a tombstoned slot at the insertion point or
 * shifts the tail, growing both arrays with the same size table the constructor uses.
 */
package app.core;

import java.util.Arrays;

public final class LongSparseMap implements Cloneable {

    /**
     * While true, slots below count may hold tombstones and count includes them.
     */
    public boolean needsCompaction;
    /**
     * Number of used slots; keys[0..count-1] stay in ascending order.
     */
    public int count;

    public long[] keys;

    public Object[] values;

    public LongSparseMap() {
        // Smallest allocation size of at least 80 bytes, in slots of 8 bytes
        int n = 4;
        int toSize;
        while (true) {
            toSize = 80;
            if (n >= 32) {
                break;
            }
            toSize = (1 << n) - 12;
            if (80 <= toSize) {
                break;
            }
            ++n;
        }
        // Trace: n=4..6 give 4, 20, 52; n=7 gives 128-12=116, the first at least 80, so 116/8 = 14
        // slots.
        int capacity = toSize / 8;
        keys = new long[capacity];
        values = new Object[capacity];
    }

    /**
     * Only values are nulled so their objects can be collected; stale keys are harmless once count
     * is 0, and capacity is kept.
     */
    public final void clear() {
        int n = this.count;
        Object[] values = this.values;

        int index;
        for(index = 0; index < n; ++index) {
            values[index] = null;
        }

        this.count = 0;
        needsCompaction = false;
    }
    public final Object get(long key) {
        int i = AttrResolver.binarySearch(this.keys, this.count, key);
        if (i >= 0) {
            Object value = this.values[i];
            // A tombstoned slot reads as absent; a stored null also returns null, so the two
            // cannot be told apart.
            if (value != ThemeColors.TOMBSTONE) {
                return value;
            }
        }

        return null;
    }

    public final long keyAt(int index) {
        if ((index >= 0) && (index < count)) {
            // After compaction indexes count live entries only, so an index names a different
            // entry than before.
            if (needsCompaction) {
                // Move live entries down over removed ones
                int n = this.count;
                long[] keys = this.keys;
                Object[] values = this.values;
                int live = 0;
                for (int i = 0; i < n; ++i) {
                    Object value = values[i];
                    if (value != ThemeColors.TOMBSTONE) {
                        if (i != live) {
                            keys[live] = keys[i];
                            values[live] = value;
                            // The vacated value slot is cleared so it holds no reference; its key
                            // is left.
                            values[i] = null;
                        }
                        ++live;
                    }
                }
                needsCompaction = false;
                this.count = live;
            }

            return this.keys[index];
        } else {
            throw new IllegalArgumentException(StringHelper.concat(index, "Expected index to be within 0..size()-1, but was "));
        }
    }
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // super.clone shares the arrays, so both are cloned; the stored value objects stay shared.
        LongSparseMap copy = (LongSparseMap) super.clone();
        copy.keys = this.keys.clone();
        copy.values = this.values.clone();
        return copy;
    }
    public final void put(long key, Object value) {
        Object deleted = ThemeColors.TOMBSTONE;
        int i = AttrResolver.binarySearch(this.keys, this.count, key);
        if (i >= 0) {
            this.values[i] = value;
        } else {
            // A negative search result is the complement of the insertion point.
            i = ~i;
            // Reusing keeps order: for keys [10,20,30] with 20 tombstoned, put(15) gets ~1, slot 1
            // holds a tombstone, and it becomes 15 between 10 and 30.
            if (i < this.count && this.values[i] == deleted) {
                this.keys[i] = key;
                this.values[i] = value;
            } else {
                // Compacts only when the arrays are full and tombstones exist; indexes shift, so
                // the insertion point is searched again.
                if (needsCompaction && this.count >= this.keys.length) {
                    int n = this.count;
                    long[] keys = this.keys;
                    Object[] values = this.values;
                    int live = 0;
                    for (int j = 0; j < n; ++j) {
                        Object current = values[j];
                        if (current != deleted) {
                            if (j != live) {
                                keys[live] = keys[j];
                                values[live] = current;
                                values[j] = null;
                            }
                            ++live;
                        }
                    }
                    needsCompaction = false;
                    this.count = live;
                    i = ~AttrResolver.binarySearch(this.keys, live, key);
                }

                if (this.count >= this.keys.length) {
                    // Trace from 14 full slots: toSize = 15*8 = 120; n=7 gives 116, too small, n=8
                    // gives 244, so 30 slots. With no candidate, (count+1)*8 stays.
                    int toSize = (this.count + 1) << 3;

                    for (int n = 4; n < 32; ++n) {
                        int candidate = (1 << n) - 12;
                        if (toSize <= candidate) {
                            toSize = candidate;
                            break;
                        }
                    }

                    int newSize = toSize / 8;
                    this.keys = Arrays.copyOf(this.keys, newSize);
                    this.values = Arrays.copyOf(this.values, newSize);
                }

                // Opens slot i by moving the tail right one place; when i equals count nothing
                // moves.
                if (this.count - i != 0) {
                    long[] keyArray = this.keys;
                    int n2 = i + 1;
                    System.arraycopy(keyArray, i, keyArray, n2, this.count - i);
                    ArrayHelper.copyInto(this.values, this.values, n2, i, this.count);
                }

                this.keys[i] = key;
                this.values[i] = value;
                this.count++;
            }
        }
    }


    /**
     * Compacting first makes the result the live entry count.
     */
    public final int size() {
        if (needsCompaction) {
            int n = this.count;
            long[] keys = this.keys;
            Object[] values = this.values;
            int live = 0;
            for (int i = 0; i < n; ++i) {
                Object value = values[i];
                if (value != ThemeColors.TOMBSTONE) {
                    if (i != live) {
                        keys[live] = keys[i];
                        values[live] = value;
                        values[i] = null;
                    }
                    ++live;
                }
            }
            needsCompaction = false;
            this.count = live;
        }

        return this.count;
    }

    public final Object valueAt(int index) {
        if ((index >= 0) && (index < count)) {
            if (needsCompaction) {
                int n = this.count;
                long[] keys = this.keys;
                Object[] values = this.values;
                int live = 0;
                for (int i = 0; i < n; ++i) {
                    Object value = values[i];
                    if (value != ThemeColors.TOMBSTONE) {
                        if (i != live) {
                            keys[live] = keys[i];
                            values[live] = value;
                            values[i] = null;
                        }
                        ++live;
                    }
                }
                needsCompaction = false;
                this.count = live;
            }

            return this.values[index];
        } else {
            throw new IllegalArgumentException(StringHelper.concat(index, "Expected index to be within 0..size()-1, but was "));
        }
    }
    @Override
    public final String toString() {
        // size() compacts, so count below is the live count and keyAt and valueAt find nothing
        // left to compact.
        if (size() <= 0) {
            return "{}";
        } else {
            // Pre-sizes about 28 characters per entry.
            StringBuilder buffer = new StringBuilder(this.count * 28);
            buffer.append('{');
            int i = 0;

            for(int n = this.count; i < n; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                buffer.append(keyAt(i));
                buffer.append('=');
                Object value = valueAt(i);
                if (value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
            }

            buffer.append('}');
            return buffer.toString();
        }
    }
}
