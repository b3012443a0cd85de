/*
 * Callback that returns one computed value per produce call.
 */
package app.core;

public interface Producer {
    Object produce();
}
