/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.FieldData, written for this project; only the
 * members the module reads: modifiers (c), descriptor "Lpkg/Cls;->name:Type" (d), the parsed
 * DexField (b()), and the Kotlin-side getters. A field that the dex only refers to (declared
 * elsewhere) has modifiers 0.
 */
package org.luckypray.dexkit.result;

import org.luckypray.dexkit.wrap.DexField;

public final class FieldData {
    public final int c;
    public final String d;
    private final DexField field;

    FieldData(String descriptor, int modifiers) {
        this.c = modifiers;
        this.d = descriptor;
        this.field = new DexField(descriptor);
    }

    public DexField b() {
        return field;
    }

    public String getName() {
        return field.b;
    }

    public String getTypeName() {
        return field.c;
    }

    public String getDeclaredClassName() {
        return field.a;
    }

    public int getModifiers() {
        return c;
    }

    public String getDescriptor() {
        return d;
    }

    @Override
    public String toString() {
        return d;
    }
}
