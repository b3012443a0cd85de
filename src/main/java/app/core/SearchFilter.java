/*
 * Predicate over DexKit methods; kind 0 matches the removal that pairs with a registration: an
 * instance method taking only the callback, returning the registration's type and using both
 * listener messages.
 */
package app.core;

import java.lang.reflect.Modifier;

import org.luckypray.dexkit.result.MethodData;

public final class SearchFilter implements Function {
    public final byte kind;
    private final MethodData register;
    private final String callback;

    public SearchFilter(byte kind, MethodData register, String callback) {
        this.kind = kind;
        this.register = register;
        this.callback = callback;
    }

    @Override
    public Object matches(Object param) {
        MethodData method = (MethodData) param;
        return method.getParamTypeNames().equals(CollectionFactory.listOf(callback))
                && method.getReturnTypeName().equals(register.getReturnTypeName())
                && !Modifier.isStatic(method.getModifiers())
                && method.getUsingStrings().containsAll(CollectionFactory.setOf(new Object[]{"Listener must not be null", "Listener type must not be empty"}));
    }
}
