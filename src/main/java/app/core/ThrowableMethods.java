/*
 * At class initialization, looks up public Throwable methods by name and exact parameter types.
 * addSuppressed is kept as a Method, or null when no match exists.
 */
package app.core;

import java.lang.reflect.Method;
import java.util.Arrays;

public abstract class ThrowableMethods {

    public static final Method addSuppressedMethod = findMethod("addSuppressed", Throwable.class);

    static {
        // The result of this lookup is not kept.
        findMethod("getSuppressed");
    }

    /**
     * Returns the first public method, inherited ones included, with an equal name and an
     * identical parameter-type array, else null.
     */
    private static Method findMethod(String name, Class<?>... parameterTypes) {
        for (Method method : Throwable.class.getMethods()) {
            if (Objects.areEqual(method.getName(), name)
                    && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                return method;
            }
        }
        return null;
    }
}
