/*
 * Stand-in for DexKit's org.luckypray.dexkit.wrap.DexField, written for this project; only the
 * members the module calls. It parses a field descriptor "Lpkg/Cls;->name:Type" into class name
 * (a), field name (b) and type name (c), and resolves it by reflection through a class loader (the
 * class and then its superclasses).
 */
package org.luckypray.dexkit.wrap;

import java.lang.reflect.Field;

public final class DexField {
    public final String a;
    public final String b;
    public final String c;
    private final String descriptor;

    public DexField(String descriptor) {
        int arrow = descriptor.indexOf("->");
        int colon = descriptor.indexOf(':', arrow + 2);
        if (arrow <= 0 || colon < 0) {
            throw new IllegalArgumentException("Bad field descriptor: " + descriptor);
        }
        this.descriptor = descriptor;
        this.a = DexClass.typeName(descriptor.substring(0, arrow));
        this.b = descriptor.substring(arrow + 2, colon);
        this.c = DexClass.typeName(descriptor.substring(colon + 1));
    }

    /**
     * The field with this name and type, declared on the class or the nearest superclass. Throws
     * ClassNotFoundException or NoSuchFieldException (undeclared, as DexKit does).
     */
    public Field getFieldInstance(ClassLoader loader) {
        try {
            for (Class<?> type = DexClass.load(a, loader); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(b) && field.getType().getTypeName().equals(c)) {
                        return field;
                    }
                }
            }
            throw new NoSuchFieldException(descriptor);
        } catch (ReflectiveOperationException e) {
            throw DexField.<RuntimeException>sneaky(e);
        }
    }

    public static Field a(DexField field, ClassLoader loader) {
        return field.getFieldInstance(loader);
    }

    /** Rethrows a checked exception without declaring it, the way Kotlin code does. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable e) throws T {
        throw (T) e;
    }
}
