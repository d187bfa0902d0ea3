/*
 * Calls registered Pingable callbacks periodically from one background daemon thread. ping() adds
 * a subject and starts the thread lazily. The thread wakes about every 166 ms, pings each subject
 * whose own period has elapsed, and drops any subject that returns false or throws. After the list
 * has stayed empty for 120 s the thread exits, and its finally block starts a new thread if
 * subjects arrived in the meantime. stopComponent sets the stopped flag, wakes the loop, clears
 * subjects, then joins briefly and interrupts the thread.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pinger extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(Pinger.class);

  /**
   * Units are milliseconds: idle exit after 120000, smallest allowed period 500, loop tick 166.
   */
  private static final int IDLE_THREAD_MAX_WAITTIME = 120000;
  private static final int MIN_PING_TIME = 500;
  private static final int WAIT_TIME = 166;
  /**
   * Copy-on-write lets the pinger thread iterate while other threads add or remove subjects
   * without a lock; each loop works on a snapshot.
   */
  private final CopyOnWriteArrayList<PingableSubject> mySubjects = new CopyOnWriteArrayList<PingableSubject>();
  /**
   * Guards thread creation so at most one pinger thread runs; it is reset only in runPinger's
   * finally block.
   */
  private final AtomicBoolean myThreadStarted = new AtomicBoolean(false);
  private final AtomicInteger myThreadGeneration = new AtomicInteger();
  /**
   * Used only for wait/notify, so stopComponent can wake the sleeping loop at once instead of
   * waiting out the tick.
   */
  private final Object myLock = new Object();
  private volatile Thread myThread;
  private volatile boolean myStopped;

  public Pinger(PluginAccessor pluginAccessor, PluginEventManager eventManager) {
    super(pluginAccessor, eventManager, "pinger");
  }

  public String toString() {
    return "structure-pinger";
  }

  public void ping(Pingable subject, long period) {
    if (myStopped) {
      return;
    }
    // The PingableSubject constructor throws for a null subject or a period under 500 ms before
    // anything is added.
    mySubjects.add(new PingableSubject(subject, period));
    checkThread();
  }

  public void stopPinging(Pingable subject) {
    try {
      if (myStopped) {
        return;
      }
      for (PingableSubject ps : mySubjects)
        if (ps.getPingable() == subject) mySubjects.remove(ps);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error("error doing unping", e);
    }
  }

  @Override
  protected void stopComponent() {
    // Setting the flag and calling notify inside the monitor makes notify legal and lets only the
    // first caller go on to the shutdown steps below.
    synchronized (myLock) {
      if (myStopped) return;
      myStopped = true;
      myLock.notify();
    }
    logger.info("stopping " + this);
    mySubjects.clear();
    final Thread thread = myThread;
    if (thread != null && thread.isAlive()) {
      try {
        // The thread gets 200 ms to leave on its own; after that an interrupt breaks its wait,
        // which runPinger logs at debug level.
        thread.join(200L);
      } catch (Exception e) {
        // ok
      }
      if (thread.isAlive()) {
        thread.interrupt();
      }
    }
  }

  private void checkThread() {
    if (myStopped) {
      return;
    }
    if (mySubjects.isEmpty()) {
      return;
    }
    // If two callers race here, only the compareAndSet winner creates a thread.
    if (!myThreadStarted.compareAndSet(false, true))
      return;
    Thread thread = new Thread(new Runnable() {
      public void run() {
        runPinger();
      }
    });
    String name = toString() + " #" + myThreadGeneration.incrementAndGet();
    logger.info("starting " + name);
    thread.setPriority(Thread.NORM_PRIORITY - 1);
    // Daemon and below-normal priority, so the thread never keeps the JVM alive and yields to
    // request threads.
    thread.setDaemon(true);
    thread.setName(name);
    myThread = thread;
    thread.start();
  }

  private void runPinger() {
    try {
      // Callbacks run with the plugin's class loader as the context loader.
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      pingCycle();
    } catch (ThreadDeath e) {
      throw e;
    } catch (InterruptedException e) {
      logger.debug(this + " was interrupted");
    } catch (Throwable e) {
      logger.error("problem in " + this, e);
    } finally {
      try {
        // The flag must be cleared before checkThread(); otherwise a subject added while the
        // thread was exiting (whose own checkThread lost the compareAndSet) would never get a new
        // thread.
        myThreadStarted.set(false);
        myThread = null;
        checkThread();
      } catch (Throwable e) {
        logger.error("problem finalizing " + this, e);
      }
    }
  }

  private void pingCycle() throws InterruptedException {
    // Zero means the list was not empty on the last pass. For example, empty first seen at
    // now=1000 sets emptyTime=1000, and the loop exits on the first pass with now >= 121000.
    long emptyTime = 0L;
    while (!myStopped) {
      long now = System.currentTimeMillis();
      for (PingableSubject subject : mySubjects) {
        if (!subject.pingSafely(now)) {
          mySubjects.remove(subject);
        }
      }
      if (mySubjects.isEmpty()) {
        if (emptyTime == 0L) {
          emptyTime = now;
        } else if (now - emptyTime >= IDLE_THREAD_MAX_WAITTIME) {
          logger.info(this + " exiting by idle timeout");
          return;
        }
      } else {
        emptyTime = 0L;
      }
      synchronized (myLock) {
        // Sleeps one tick or until stopComponent notifies.
        myLock.wait(WAIT_TIME);
      }
    }
  }

  public interface Pingable {
    boolean ping(long time) throws Exception;
  }

  private static class PingableSubject {
    private final Pingable myPingable;
    private final long myPeriod;
    private long myLastPingTime;

    private PingableSubject(Pingable pingable, long period) {
      if (pingable == null) throw new NullPointerException();
      if (period < MIN_PING_TIME)
        throw new IllegalArgumentException("cannot ping faster than once in " + MIN_PING_TIME + "ms");
      myPingable = pingable;
      myPeriod = period;
    }

    public Pingable getPingable() {
      return myPingable;
    }

    /**
     * @return true if this pingable is still valid and pinging should continue; false to remove pingable from the list of active pingables
     */
    public boolean pingSafely(long now) {
      // myLastPingTime starts at 0, so the first call always pings. With period 1000 and a ping at
      // now=5000, the next ping happens on the first tick with now >= 6000, so real intervals
      // round up to tick boundaries.
      if (now - myLastPingTime < myPeriod) return true;
      myLastPingTime = now;
      try {
        return myPingable.ping(now);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.warn("error when pinging " + myPingable, e);
      }
      // Reached only after an exception, which makes pingCycle remove this subject.
      return false;
    }
  }
}
