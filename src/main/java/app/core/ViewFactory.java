/*
 * Marker values that tasks return when they have no result of their own.
 */
package app.core;

public enum ViewFactory {
    INSTANCE,
    TYPE_FIVE
}
