/*
 * Runs a one-time start routine on the first call to start, from whichever thread gets there
 * first, while other threads block until it finishes. A thread claims the start by setting
 * myStartingThread with compare-and-set, runs doStart, then marks the starter started, drops the
 * claim and opens the latch that waiting threads await. If the same thread calls start again while
 * doStart is running, the call is logged as a reentrant start unless allowReentrantStart was
 * called first. Subclasses supply doStart and may override failedStart.
 */
package com.almworks.jira.structure.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Starter {
  private static final Logger logger = LoggerFactory.getLogger(Starter.class);
  /**
   * Seconds a thread that did not claim the start waits in waitForStart before it gives up with
   * IllegalStateException.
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

  @Override
  public String toString() {
    return "starter:" + myName;
  }

  public void start() {
    if (myStarted)
      return;
    final Thread thread = Thread.currentThread();
    if (myStartingThread.compareAndSet(null, thread)) {
      // Checked again after claiming. Another thread may have finished runStart and dropped its
      // claim between the first check and the compare-and-set, and without this check doStart
      // would run a second time.
      if (myStarted) {
        myStartingThread.set(null);
        return;
      }
      logger.info("" + this + " starting...");
      runStart();
    } else if (thread == myStartingThread.get()) {
      if (!myAllowReentrantStart)
        logger.error("" + this + " detected reentrant start: possible use of non-initialized service");
    } else {
      waitForStart(thread);
    }
  }

  private void runStart() {
    try {
      doStart();
      logger.info("" + this + " started");
    } catch (Exception e) {
      logger.error("" + this + " start failed", e);
      failedStart();
    } finally {
      // Set in finally, so a failed doStart still counts as started: later start calls return at
      // once and doStart is not run again.
      myStarted = true;
      myStartingThread.set(null);
      myStartingLatch.countDown();
    }
  }

  private void waitForStart(Thread thisThread) {
    logger.warn("" + this + " waiting for start...");
    try {
      boolean awaited = myStartingLatch.await(START_TIMEOUT, TimeUnit.SECONDS);
      if (!awaited)
        throw new IllegalStateException("" + this + " did not start in " + START_TIMEOUT + " seconds");
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, then turns the interruption into an
      // unchecked exception.
      thisThread.interrupt();
      throw new IllegalStateException("" + this + ": thread " + thisThread + " interrupted");
    }
    if (!myStarted) {
      throw new IllegalStateException("" + this + " is not started");
    }
    logger.warn("" + this + " started");
  }

  public void allowReentrantStart() {
    myAllowReentrantStart = true;
  }

  protected abstract void doStart();

  protected void failedStart() {
  }
}
