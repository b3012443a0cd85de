/*
 * Predicate over DexKit methods; kind 15 matches a service's instance
 * int onStartCommand(Intent, int, int).
 */
package app.core;

import java.lang.reflect.Modifier;

import org.luckypray.dexkit.result.MethodData;

public final class MethodFilter implements Function {
    public final byte kind;

    public MethodFilter(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object matches(Object param) {
        MethodData method = (MethodData) param;
        // All four tests must hold: the name onStartCommand, the return type name int, the
        // parameter type names Intent, int, int compared with List.equals so their order and count
        // must match, and a non-static method.
        return method.getName().equals("onStartCommand") && method.getReturnTypeName().equals("int")
                && method.getParamTypeNames().equals(FixedSizeLists.asList("android.content.Intent", "int", "int"))
                && !Modifier.isStatic(method.getModifiers());
    }
}
