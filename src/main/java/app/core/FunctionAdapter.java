/*
 * Hands a Kotlin function to Java APIs that take a java.util.function.Function.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public final class FunctionAdapter implements java.util.function.Function<Object, Object> {
    public final byte kind;
    public Function1 delegate;

    public FunctionAdapter(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        return delegate.invoke(value);
    }
}
