/*
 * Shared pool with one core thread and up to four threads; extra threads exit after two idle
 * seconds. A SynchronousQueue holds no backlog, so when all four threads are busy the submitting
 * thread runs the task.
 */
package app.tcm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GatewayExecutor {
  public static ExecutorService executor = new ThreadPoolExecutor(1, 4,
          2L, TimeUnit.SECONDS,
          new SynchronousQueue(),
          new GatewayThreadFactory(),
          new ThreadPoolExecutor.CallerRunsPolicy());
}
