/*
 * Options of ActivityThemeCallbacks: the condition that decides per activity whether the
 * dynamic-colour overlay is applied.
 */
package app.core;

public final class ConfigEntry {
    public Attachable condition;
}
