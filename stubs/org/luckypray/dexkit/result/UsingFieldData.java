/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.UsingFieldData, written for this project; only
 * the member the module reads: the field that one read or write instruction of a method body uses.
 */
package org.luckypray.dexkit.result;

public final class UsingFieldData {
    private final FieldData field;

    UsingFieldData(FieldData field) {
        this.field = field;
    }

    public FieldData getField() {
        return field;
    }
}
