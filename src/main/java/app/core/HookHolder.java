/*
 * Holds an instance together with a HookState, with no behavior.
 */
package app.core;

public final class HookHolder {
    public Object instance;
    public HookState state;
}
