/*
 * Mutable holder pairing a Controller with a Dispatcher; both fields start null.
 */
package app.core;

public final class ControllerPair {
   public Controller primary;
   public Dispatcher secondary;
}
