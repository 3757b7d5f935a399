/*
 * Holds one shared single-thread scheduled executor, reachable through the lazily loaded
 * Holder.INSTANCE singleton.
 */
package app.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TaskScheduler {

  public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  public static class Holder {

    public static final TaskScheduler INSTANCE = new TaskScheduler();
  }
}
