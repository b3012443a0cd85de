/*
 * Empty final subclass of ViewBase that adds no members.
 */
package app.core;

public final class Placeholder2 extends ViewBase {
}
