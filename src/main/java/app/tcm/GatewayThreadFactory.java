/*
 * Creates the pool's threads as non-daemon and normal-priority, in the security manager's group or
 * the creator's group. Each factory takes a pool number and each thread a running number, so the
 * first thread of the first factory is named "gateway-pool-11".
 */
package app.tcm;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayThreadFactory implements ThreadFactory {
  public static final AtomicInteger poolNumber = new AtomicInteger(1);
  public final ThreadGroup group;
  public final AtomicInteger threadNumber = new AtomicInteger(1);
  public final String namePrefix;


  public GatewayThreadFactory() {
    SecurityManager s = System.getSecurityManager();
    group = (s != null) ? s.getThreadGroup() :
            Thread.currentThread().getThreadGroup();
    namePrefix = "gateway-pool-" + poolNumber.getAndIncrement();
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(group, r,
            namePrefix + threadNumber.getAndIncrement(),
            0);
    if (t.isDaemon()) {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }

}
