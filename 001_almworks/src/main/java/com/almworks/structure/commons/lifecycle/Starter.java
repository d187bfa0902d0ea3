/*
 * Runs the subclass's `doStart` at most once, no matter how many threads call `start`. A
 * compare-and-set on `myStartingThread` chooses the thread that runs it. Other threads block on a
 * latch for up to 180 seconds. A nested call from the starting thread returns at once. A failed
 * `doStart` is logged and passed to the `failedStart` hook, but it still counts as started, so
 * waiting threads then return normally.
 */
package com.almworks.structure.commons.lifecycle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that performs plugin "start" - initialization and timed wait for required components
 */
public abstract class Starter {
  private static final Logger logger = LoggerFactory.getLogger(Starter.class);
  /**
   * In seconds.
   */
  private static final int START_TIMEOUT = 180;

  private final String myName;
  private final AtomicReference<Thread> myStartingThread = new AtomicReference<Thread>(null);
  private final CountDownLatch myStartingLatch = new CountDownLatch(1);
  private volatile boolean myStarted = false;
  private volatile boolean myAllowReentrantStart = false;

  public Starter(String name) {
    myName = name;
  }

  public String toString() {
    return "starter:" + myName;
  }

  public void start() {
    if (myStarted) {
      return;
    }
    final Thread thread = Thread.currentThread();
    if (myStartingThread.compareAndSet(null, thread)) {
      // Rechecked after winning the CAS because another thread may have finished starting between
      // the first check and the CAS.
      if (myStarted) {
        myStartingThread.set(null);
        return;
      }
      logger.info(this + " starting...");
      runStart();
    } else {
      // A nested call from the starting thread must not wait, since that thread would block on its
      // own latch until the timeout.
      if (thread == myStartingThread.get()) {
        if (!myAllowReentrantStart) {
          logger.error(this + " detected reentrant start: possible use of non-initialized service");
        }
      } else {
        waitForStart(thread);
      }
    }
  }

  private void runStart() {
    try {
      doStart();
      logger.info(this + " started");
    } catch (Exception e) {
      logger.error(this + " start failed", e);
      failedStart();
    } finally {
      myStarted = true;
      // Cleared before the latch opens. A thread that finds myStartingThread null afterwards rechecks
      // myStarted, which is already true, so it returns early without running runStart.
      myStartingThread.set(null);
      myStartingLatch.countDown();
    }
  }

  private void waitForStart(Thread thisThread) {
    logger.warn(this + " waiting for start...");
    try {
      boolean awaited = myStartingLatch.await(START_TIMEOUT, TimeUnit.SECONDS);
      if (!awaited) {
        throw new IllegalStateException(this + " did not start in " + START_TIMEOUT + " seconds");
      }
    } catch (InterruptedException e) {
      thisThread.interrupt();
      throw new IllegalStateException(this + ": thread " + thisThread + " interrupted");
    }
    if (!myStarted) {
      throw new IllegalStateException(this + " is not started");
    }
    logger.warn(this + " started");
  }

  protected void failedStart() {
    // do nothing
  }

  /**
   * Report that start method *CAN BE ACTUALLY* reentered,
   * silences reentrant start detection
   */
  public void allowReentrantStart() {
    myAllowReentrantStart = true;
  }

  protected abstract void doStart();
}
