/*
 * Stand-in for DexKit's org.luckypray.dexkit.result.FieldData, written for this project; only the
 * members the module reads: name, type name, declaring class name, modifiers and descriptor
 * "Lpkg/Cls;->name:Type". A field that the dex only refers to (declared elsewhere) has modifiers
 * 0.
 */
package org.luckypray.dexkit.result;

import org.luckypray.dexkit.wrap.DexField;

public final class FieldData {
    private final int modifiers;
    private final String descriptor;
    private final DexField field;

    FieldData(String descriptor, int modifiers) {
        this.modifiers = modifiers;
        this.descriptor = descriptor;
        this.field = new DexField(descriptor);
    }

    public String getName() {
        return field.getName();
    }

    public String getTypeName() {
        return field.getTypeName();
    }

    public String getDeclaredClassName() {
        return field.getClassName();
    }

    public int getModifiers() {
        return modifiers;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
