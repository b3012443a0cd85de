/*
 * ModuleProvider's companion; it has no members of its own.
 */
package app.core;

public final class ProviderCompanion {
}
