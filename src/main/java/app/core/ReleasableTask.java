/*
 * A holder released after the task run with it.
 */
package app.core;

public interface ReleasableTask {
    void release();
}
