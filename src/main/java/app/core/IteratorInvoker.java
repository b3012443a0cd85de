/*
 * A function object that calls iterator() on an IterableSource.
 */
package app.core;

public final class IteratorInvoker extends MemberReference implements Transformer {
    public static final IteratorInvoker INSTANCE = new IteratorInvoker(IterableSource.class, "iterator", "iterator()Ljava/util/Iterator;");

    @Override
    public final Object apply(Object source) {
        // Any argument not an IterableSource throws ClassCastException; null throws
        // NullPointerException on the call.
        return ((IterableSource) source).iterator();
    }

    public IteratorInvoker(Class owner, String name, String signature) {
        super(owner, name, signature);
    }
}
