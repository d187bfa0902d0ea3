package com.almworks.jira.structure.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the task on its own daemon thread, no sooner than the interval after the previous run's start.
 */
public class ThrottledRunnableImpl implements ThrottledRunnable {
  private final long myIntervalMs;
  private final Runnable myTask;
  private final ScheduledExecutorService myExecutor;
  private volatile boolean myEnabled;
  /**
   * myPending and myLastRun are guarded by this object's monitor. myEnabled is volatile and read
   * without it.
   */
  private boolean myPending;
  private long myLastRun;

  private ThrottledRunnableImpl(long intervalMs, String name, boolean enabled, Runnable task) {
    myIntervalMs = intervalMs;
    myTask = task;
    myEnabled = enabled;
    myExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  public static ThrottledRunnable throttle(long intervalMs, String name, boolean enabled, Runnable task) {
    return new ThrottledRunnableImpl(intervalMs, name, enabled, task);
  }

  @Override
  public void run() {
    if (!myEnabled) return;
    long delay;
    synchronized (this) {
      if (myPending) return;
      myPending = true;
      // Interval 1000 ms, last run at 5000, asked at 5300: delay 700. Before the first run
      // myLastRun is 0, so the delay is 0.
      delay = Math.max(0, myLastRun + myIntervalMs - System.currentTimeMillis());
    }
    myExecutor.schedule(this::runNow, delay, TimeUnit.MILLISECONDS);
  }

  private void runNow() {
    synchronized (this) {
      // Cleared before the task runs, so an ask made during the run schedules the next one.
      myPending = false;
      myLastRun = System.currentTimeMillis();
    }
    // Checked again here, so disabling cancels a run already pending.
    if (myEnabled) myTask.run();
  }

  @Override
  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  @Override
  public boolean isEnabled() {
    return myEnabled;
  }
}
