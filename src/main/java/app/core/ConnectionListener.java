/*
 * Callback type, extending Target, that receives a lifecycle provider and its connection owner
 * through attach.
 */
package app.core;

public interface ConnectionListener extends Target {
    void attach(LifecycleProvider provider, ConnectionOwner owner);
}
