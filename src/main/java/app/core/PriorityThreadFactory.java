/*
 * Creates threads named by threadName at Thread.MAX_PRIORITY, the highest Java thread priority.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
   public String threadName;

   @Override
   public final Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, this.threadName);
      thread.setPriority(Thread.MAX_PRIORITY);
      return thread;
   }
}
