/*
 * Interface that adds no members to BaseContract.
 */
package app.core;

public interface HandlerContract extends BaseContract {
}
