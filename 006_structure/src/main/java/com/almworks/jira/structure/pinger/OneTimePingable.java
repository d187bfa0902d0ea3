/*
 * Wraps a Runnable as a Pinger.Pingable that runs it on the first ping only and returns false
 * then; the atomic flag makes every later or concurrent ping skip it and return true.
 */
package com.almworks.jira.structure.pinger;

import com.almworks.jira.structure.api.pinger.Pinger;

import java.util.concurrent.atomic.AtomicBoolean;

public class OneTimePingable implements Pinger.Pingable {
  private final Runnable myRunnable;
  private final AtomicBoolean myFinished = new AtomicBoolean();

  public OneTimePingable(Runnable runnable) {
    myRunnable = runnable;
  }

  @Override
  public boolean ping(long now) throws Exception {
    if (myFinished.compareAndSet(false, true)) {
      myRunnable.run();
      return false;
    }
    return true;
  }
}
