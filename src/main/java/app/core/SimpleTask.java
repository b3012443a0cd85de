/*
 * Base for tasks: subclasses implement execute, and onPrepare is an optional hook that does
 * nothing by default.
 */
package app.core;

public abstract class SimpleTask {
   public abstract void execute();

   public void onPrepare() {
   }
}
