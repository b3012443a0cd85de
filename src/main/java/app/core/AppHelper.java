/*
 * Adds nothing to CompatHelper; only a final concrete subclass.
 */
package app.core;

public final class AppHelper extends CompatHelper {
}
