/*
 * A Disposable that also has a no-argument run method.
 */
package app.core;

public interface DisposableRunnable extends Disposable {
    void run();
}
