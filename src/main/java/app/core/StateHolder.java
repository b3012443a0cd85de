/*
 * Mutable holder for a single ConfigEntry that callers can read or replace.
 */
package app.core;

public final class StateHolder {
    public ConfigEntry state;
}
