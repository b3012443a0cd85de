/*
 * Stand-in for DexKit's org.luckypray.dexkit.wrap.DexField, written for this project; only the
 * members the module calls. It parses a field descriptor "Lpkg/Cls;->name:Type" into class name,
 * field name and type name, and resolves it by reflection through a class loader (the class and
 * then its superclasses).
 */
package org.luckypray.dexkit.wrap;

import java.lang.reflect.Field;

public final class DexField {
    private final String className;
    private final String name;
    private final String typeName;
    private final String descriptor;

    public DexField(String descriptor) {
        int arrow = descriptor.indexOf("->");
        int colon = descriptor.indexOf(':', arrow + 2);
        if (arrow <= 0 || colon < 0) {
            throw new IllegalArgumentException("Bad field descriptor: " + descriptor);
        }
        this.descriptor = descriptor;
        this.className = DexClass.typeName(descriptor.substring(0, arrow));
        this.name = descriptor.substring(arrow + 2, colon);
        this.typeName = DexClass.typeName(descriptor.substring(colon + 1));
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The field with this name and type, declared on the class or the nearest superclass. Throws
     * ClassNotFoundException or NoSuchFieldException (undeclared, as DexKit does).
     */
    public Field getFieldInstance(ClassLoader loader) {
        try {
            for (Class<?> type = DexClass.load(className, loader); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name) && field.getType().getTypeName().equals(typeName)) {
                        return field;
                    }
                }
            }
            throw new NoSuchFieldException(descriptor);
        } catch (ReflectiveOperationException e) {
            throw DexField.<RuntimeException>sneaky(e);
        }
    }

    /** Rethrows a checked exception without declaring it, the way Kotlin code does. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable e) throws T {
        throw (T) e;
    }
}
