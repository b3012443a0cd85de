/*
 * One entry of MethodData.getUsingNumbers(), written for this project: the literal of a const
 * instruction. DexKit hands out java.lang.Number there, but Kotlin hides Number.longValue(), which
 * the module's Kotlin code calls, so the stand-in uses this small type instead.
 */
package org.luckypray.dexkit.result;

public final class NumberValue {
    private final long value;

    NumberValue(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
