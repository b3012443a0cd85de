/*
 * Proxyable base whose two PairBase values both start as null.
 */
package app.core;

public abstract class ProxyBase extends PairBase implements Proxyable {

    protected ProxyBase() {
        super(null, null);
    }
}
