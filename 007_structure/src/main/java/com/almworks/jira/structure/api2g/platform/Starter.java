/*
 * Runs a one-time startup step, doStart, the first time any thread calls start. The first caller
 * claims the starting-thread slot and runs the step. Other threads wait on a latch for up to 180
 * seconds. A repeat call from the starting thread itself returns at once and logs an error unless
 * reentrant starts are allowed. A failed start still marks the starter as started, so later calls
 * return without retrying.
 */
package com.almworks.jira.structure.api2g.platform;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Starter {
  private static final Logger logger = LoggerFactory.getLogger(Starter.class);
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
    Thread thread = Thread.currentThread();
    if (myStartingThread.compareAndSet(null, thread)) {
      // Checked again after claiming the slot, because another thread may have finished starting
      // between the first check and the claim.
      if (myStarted) {
        myStartingThread.set(null);
        return;
      }
      logger.info(this + " starting...");
      runStart();
    } else if (thread == myStartingThread.get()) {
      // reentrant start
      if (!myAllowReentrantStart)
        logger.error(this + " detected reentrant start: possible use of non-initialized service");
    } else
      waitForStart(thread);
  }

  private void runStart() {
    try {
      doStart();
      logger.info(this + " started");
    } catch (Exception e) {
      logger.error(this + " start failed", e);
      failedStart();
      return;
    } finally {
      // This is in finally so that a failure also releases waiting threads and marks the starter
      // started; doStart is never retried.
      myStarted = true;
      myStartingThread.set(null);
      myStartingLatch.countDown();
    }
  }

  protected void failedStart() {
  }

  private void waitForStart(Thread thisThread) {
    logger.warn(this + " waiting for start...");
    try {
      // Returns false on timeout, which is turned into an IllegalStateException.
      boolean r = myStartingLatch.await(START_TIMEOUT, TimeUnit.SECONDS);
      if (!r)
        throw new IllegalStateException(this + " did not start in " + START_TIMEOUT + " seconds");
    } catch (InterruptedException e) {
      thisThread.interrupt();
      throw new IllegalStateException(this + ": thread " + thisThread + " interrupted");
    }
    if (!myStarted)
      throw new IllegalStateException(this + " is not started");
    logger.warn(this + " started");
  }

  protected abstract void doStart();

  public void allowReentrantStart() {
    myAllowReentrantStart = true;
  }
}
