/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.UsingFieldData, written for this project; only
 * the member the module reads: the field that one read or write instruction of a method body uses
 * (a from Java, field from Kotlin).
 */
package org.luckypray.dexkit.result;

public final class UsingFieldData {
    public final FieldData a;

    UsingFieldData(FieldData field) {
        this.a = field;
    }

    public FieldData getField() {
        return a;
    }
}
