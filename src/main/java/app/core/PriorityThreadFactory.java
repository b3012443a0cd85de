/*
 * Creates threads named by threadName at priority 10, the highest Java thread priority.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
   public String threadName;

   @Override
   public final Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, this.threadName);
      thread.setPriority(10);
      return thread;
   }
}
