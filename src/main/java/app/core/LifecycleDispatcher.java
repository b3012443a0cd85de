/*
 * Moves the recorded lifecycle state to an event's target state, calling observerDispatcher in
 * between.
 */
package app.core;

public final class LifecycleDispatcher {
    public ConnectionListener observerDispatcher;
    public LifecycleState currentState;

    public final void dispatchLifecycleEvent(LifecycleProvider provider, LifecycleEvent event) {
        LifecycleState targetState = event.targetState();
        LifecycleState currentState = this.currentState;
        // Throws NullPointerException if currentState was never set.
        currentState.getClass();
        // Hold the lower of the two states while the observer handles the event.
        this.currentState = targetState.compareTo(currentState) < 0 ? targetState : currentState;
        this.observerDispatcher.attach(provider, event);
        // Once attach returns, the state becomes the target even if the target is higher.
        this.currentState = targetState;
    }
}
