/*
 * Gives callers an object's ActionCallback through getLifecycle.
 */
package app.core;

public interface LifecycleProvider {
    ActionCallback getLifecycle();
}
