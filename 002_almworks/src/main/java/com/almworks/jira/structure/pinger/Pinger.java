/*
 * Runs registered Pingable subjects periodically on one background daemon thread that wakes about
 * every 166 ms. ping() wraps a subject with its period and calls checkThread(), which starts a
 * worker only when none is running. The worker loops in pingCycle(), pinging whatever is due and
 * dropping subjects that return false or throw. It exits after two minutes with no subjects, and
 * its finally block starts a new worker if subjects arrived meanwhile. stopComponent() wakes the
 * worker through myLock, clears the list, and waits briefly before interrupting it.
 */
package com.almworks.jira.structure.pinger;

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls subjects periodically
 */
public class Pinger extends LifecycleAwareComponent implements com.almworks.jira.structure.api.pinger.Pinger {
  private static final Logger logger = LoggerFactory.getLogger(Pinger.class);

  /**
   * How long the worker keeps looping with an empty subject list before it exits, so an unused
   * pinger holds no thread.
   */
  private static final long IDLE_THREAD_MAX_WAIT_NANO_TIME = TimeUnit.MINUTES.toNanos(2);

  public static final int MIN_PING_TIME = 500;

  /**
   * Milliseconds the worker waits on myLock between passes; it bounds how late a due ping can
   * fire.
   */
  private static final int WAIT_TIME = 166;

  /**
   * Copy-on-write, so pingCycle() iterates a snapshot while ping(), stopPinging() and its own
   * removals change the list from other threads.
   */
  private final CopyOnWriteArrayList<PingableSubject> mySubjects = new CopyOnWriteArrayList<>();
  /**
   * Guards against starting two workers at once: checkThread() starts a thread only when it flips
   * this from false to true, and runPinger() resets it on exit.
   */
  private final AtomicBoolean myThreadStarted = new AtomicBoolean(false);
  /**
   * Numbers successive workers in their thread names, for example "structure-pinger #1" and then
   * "#2" after a restart.
   */
  private final AtomicInteger myThreadGeneration = new AtomicInteger();
  /**
   * Monitor the worker sleeps on; stopComponent() notifies it so a stopped worker wakes without
   * waiting out the full 166 ms.
   */
  private final Object myLock = new Object();
  private volatile Thread myThread;

  public String toString() {
    return "structure-pinger";
  }

  public void ping(Pingable subject, long period) {
    if (isStopped())
      return;
    // Construction rejects a null subject or a period under 500 ms before anything is registered.
    mySubjects.add(new PingableSubject(subject, period));
    checkThread();
  }

  public void stopPinging(Pingable subject) {
    try {
      if (isStopped())
        return;
      // Compares by reference, so every registration of this exact object is removed, including
      // duplicates added by repeated ping() calls.
      for (PingableSubject ps : mySubjects)
        if (ps.getPingable() == subject)
          mySubjects.remove(ps);
    } catch (Exception | LinkageError e) {
      logger.error("error doing unping", e);
    }
  }

  protected void stopComponent() {
    synchronized (myLock) {
      if (isStopped())
        return;
      // Wakes the worker from its wait so it can see the stopped state promptly.
      myLock.notify();
    }
    logger.info("stopping " + this);
    mySubjects.clear();
    Thread thread = myThread;
    if (thread != null && thread.isAlive()) {
      try {
        // Gives the worker 200 ms to leave its loop on its own; interruption is the fallback and
        // surfaces as InterruptedException from wait().
        thread.join(200);
      } catch (Exception e) {
        // ignore
      }
      if (thread.isAlive())
        thread.interrupt();
    }
  }


  private static class PingableSubject {
    private final Pingable myPingable;
    private final long myPeriod;

    /**
     * Volatile because it is set on the calling thread at construction and then read and written
     * by the worker thread.
     */
    private volatile long myLastPingTime;

    private PingableSubject(Pingable pingable, long period) {
      if (pingable == null)
        throw new NullPointerException();
      if (period < MIN_PING_TIME)
        throw new IllegalArgumentException("cannot ping faster than once in " + MIN_PING_TIME + "ms");
      myPingable = pingable;
      myPeriod = TimeUnit.MILLISECONDS.toNanos(period);
      // The first ping is due one full period after registration, not immediately.
      myLastPingTime = System.nanoTime();
    }

    public Pingable getPingable() {
      return myPingable;
    }

    /**
     * Returns true when the subject should stay registered: either it is not yet due, or its ping
     * returned true.
     */
    public boolean pingSafely(long now) {
      if ((now-myLastPingTime) < myPeriod)
        return true;
      // The timestamp is updated before the call, so a subject that throws is not retried on the
      // next pass; it is removed instead because false is returned.
      myLastPingTime = now;
      try {
        return myPingable.ping(now);
      } catch (Exception | LinkageError e) {
        logger.warn("error when pinging " + myPingable, e);
        return false;
      }
    }
  }

  private void checkThread() {
    if (isStopped() || mySubjects.isEmpty())
      return;
    // A worker already exists, and it will pick up the new subject on its next pass.
    if (!myThreadStarted.compareAndSet(false, true))
      return;
    Thread thread = new Thread(this::runPinger);
    String name = toString() + " #" + myThreadGeneration.incrementAndGet();
    logger.info("starting " + name);
    // A daemon thread at slightly below normal priority, so it never keeps the JVM alive and
    // yields to request threads.
    thread.setPriority(Thread.NORM_PRIORITY - 1);
    thread.setDaemon(true);
    thread.setName(name);
    myThread = thread;
    thread.start();
  }

  private void runPinger() {
    try {
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      pingCycle();
    } catch (ThreadDeath e) {
      // Rethrown so thread termination is not swallowed by the generic Throwable handler below.
      throw e;
    } catch (InterruptedException e) {
      logger.debug(this + " was interrupted");
    } catch (Throwable e) {
      logger.error("problem in " + this, e);
    } finally {
      try {
        myThreadStarted.set(false);
        myThread = null;
        // Covers a ping() that arrived while the old worker was exiting: that call saw the flag
        // still set and returned, so a replacement starts here if the list is non-empty.
        checkThread();
      } catch (Throwable e) {
        logger.error("problem finalizing " + this, e);
      }
    }
  }

  private void pingCycle() throws InterruptedException {
    // Zero means the list was non-empty on the last pass; otherwise it holds the nanoTime at which
    // the list was first seen empty.
    long emptyTime = 0;
    while (!isStopped()) {
      long now = System.nanoTime();
      for (PingableSubject subject : mySubjects)
        if (!subject.pingSafely(now))
          mySubjects.remove(subject);
      if (mySubjects.isEmpty()) {
        if (emptyTime == 0) {
          emptyTime = now;
        } else {
          // For example, if the list was first found empty at time T, the worker exits on the
          // first empty pass at or after T plus 2 minutes.
          if ((now - emptyTime) >= IDLE_THREAD_MAX_WAIT_NANO_TIME) {
            logger.info(this + " exiting by idle timeout");
            return;
          }
        }
      } else {
        emptyTime = 0; // still in use
      }
      synchronized (myLock) {
        myLock.wait(WAIT_TIME);
      }
    }
  }

}
