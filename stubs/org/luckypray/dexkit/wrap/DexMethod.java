/*
 * Stand-in for DexKit's org.luckypray.dexkit.wrap.DexMethod, written for this project; only the
 * members the module calls. It parses a method descriptor "Lpkg/Cls;->name(Args)Ret" into class
 * name (a), method name (b), parameter type names (c) and return type name (d), and resolves it by
 * reflection through a class loader (the class and then its superclasses).
 */
package org.luckypray.dexkit.wrap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public final class DexMethod {
    public final String a;
    public final String b;
    public final ArrayList<String> c;
    public final String d;
    private final String descriptor;

    public DexMethod(String descriptor) {
        int arrow = descriptor.indexOf("->");
        int open = descriptor.indexOf('(', arrow + 2);
        int close = descriptor.indexOf(')', open + 1);
        if (arrow <= 0 || open < 0 || close < 0) {
            throw new IllegalArgumentException("Bad method descriptor: " + descriptor);
        }
        this.descriptor = descriptor;
        this.a = DexClass.typeName(descriptor.substring(0, arrow));
        this.b = descriptor.substring(arrow + 2, open);
        this.c = DexClass.typeNames(descriptor.substring(open + 1, close));
        this.d = DexClass.typeName(descriptor.substring(close + 1));
    }

    /**
     * The method with this name, parameter types and return type, declared on the class or the
     * nearest superclass. Throws ClassNotFoundException or NoSuchMethodException (undeclared, as
     * DexKit does); constructors are not methods here.
     */
    public Method getMethodInstance(ClassLoader loader) {
        try {
            for (Class<?> type = DexClass.load(a, loader); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(b) && method.getReturnType().getTypeName().equals(d)
                            && Arrays.stream(method.getParameterTypes()).map(Class::getTypeName).toList().equals(c)) {
                        return method;
                    }
                }
            }
            throw new NoSuchMethodException(descriptor);
        } catch (ReflectiveOperationException e) {
            throw DexField.<RuntimeException>sneaky(e);
        }
    }

    public static Method a(ClassLoader loader, DexMethod method) {
        return method.getMethodInstance(loader);
    }
}
