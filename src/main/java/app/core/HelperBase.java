/*
 * Abstract subclass of AttrResolver that adds no members.
 */
package app.core;

public abstract class HelperBase extends AttrResolver {
}
