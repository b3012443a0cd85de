/*
 * A Disposable that also has a no-argument run method.
 */
package app.core;

public interface Runnable2 extends Disposable {
    void run();
}
