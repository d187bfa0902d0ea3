package com.almworks.structure.commons.job;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread pool that logs when its queue of waiting tasks grows long: each time the queue reaches
 * twice the length last reported (from 100 tasks on), and once when it has emptied again.
 */
public class QueueSizeLoggingThreadPoolExecutor extends ThreadPoolExecutor {
  private static final Logger logger = LoggerFactory.getLogger(QueueSizeLoggingThreadPoolExecutor.class);
  private static final int REPORTED_QUEUE_SIZE = 100;

  private final String myName;
  /**
   * Guarded by this object's monitor; 0 means nothing has been reported since the queue was last
   * empty.
   */
  private int myReportedSize;

  public QueueSizeLoggingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
    BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, String name)
  {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    myName = name;
  }

  @Override
  public void execute(Runnable command) {
    super.execute(command);
    // Read after the submit and outside the lock, so it may be slightly stale; only logging
    // depends on it.
    int size = getQueue().size();
    synchronized (this) {
      // From 0 the threshold is 100; warnings then come at 100, 200, 400 and so on, each at least
      // double the last.
      if (size >= Math.max(REPORTED_QUEUE_SIZE, 2 * myReportedSize)) {
        myReportedSize = size;
        logger.warn(myName + ": " + size + " tasks are waiting in the queue");
      }
    }
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    if (getQueue().isEmpty()) {
      synchronized (this) {
        // The info line is logged only if a warning was logged since the queue last emptied.
        if (myReportedSize > 0) {
          myReportedSize = 0;
          logger.info(myName + ": the task queue is empty again");
        }
      }
    }
  }
}
