/*
 * Turns one input into a result, for example a cache file into the cached result.
 */
package app.core;

public interface Transformer {
    Object invoke(Object input);
}
