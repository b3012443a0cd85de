/*
 * Stand-in for DexKit's org.luckypray.dexkit.wrap.DexMethod, written for this project; only the
 * members the module calls. It parses a method descriptor "Lpkg/Cls;->name(Args)Ret" into class
 * name, method name, parameter type names and return type name, and resolves it by reflection
 * through a class loader (the class and then its superclasses).
 */
package org.luckypray.dexkit.wrap;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class DexMethod {
    private final String className;
    private final String name;
    private final List<String> paramTypeNames;
    private final String returnTypeName;
    private final String descriptor;

    public DexMethod(String descriptor) {
        int arrow = descriptor.indexOf("->");
        int open = descriptor.indexOf('(', arrow + 2);
        int close = descriptor.indexOf(')', open + 1);
        if (arrow <= 0 || open < 0 || close < 0) {
            throw new IllegalArgumentException("Bad method descriptor: " + descriptor);
        }
        this.descriptor = descriptor;
        this.className = DexClass.typeName(descriptor.substring(0, arrow));
        this.name = descriptor.substring(arrow + 2, open);
        this.paramTypeNames = DexClass.typeNames(descriptor.substring(open + 1, close));
        this.returnTypeName = DexClass.typeName(descriptor.substring(close + 1));
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public List<String> getParamTypeNames() {
        return paramTypeNames;
    }

    public String getReturnTypeName() {
        return returnTypeName;
    }

    /**
     * The method with this name, parameter types and return type, declared on the class or the
     * nearest superclass. Throws ClassNotFoundException or NoSuchMethodException (undeclared, as
     * DexKit does); constructors are not methods here.
     */
    public Method getMethodInstance(ClassLoader loader) {
        try {
            for (Class<?> type = DexClass.load(className, loader); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getReturnType().getTypeName().equals(returnTypeName)
                            && Arrays.stream(method.getParameterTypes()).map(Class::getTypeName).toList()
                                    .equals(paramTypeNames)) {
                        return method;
                    }
                }
            }
            throw new NoSuchMethodException(descriptor);
        } catch (ReflectiveOperationException e) {
            throw DexField.<RuntimeException>sneaky(e);
        }
    }
}
