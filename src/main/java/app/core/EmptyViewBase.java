/*
 * Empty final subclass of ViewBase that adds no members.
 */
package app.core;

public final class EmptyViewBase extends ViewBase {
}
