/*
 * Lazily initializes through `tryAction` calls, guarded by a lock: the first caller retries while
 * others block on the lock, and later calls return at once after a success. Each failed attempt
 * sleeps for the next entry of the delays array. For example, delays {100, 500} give: try, sleep
 * 100 ms, try, sleep 500 ms, then `giveUp`. Giving up leaves the object uninitialized, so the next
 * call retries from the start.
 */
package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TimedInitializer extends LifecycleAwareComponent implements BlockingInitializer {
  private static final Logger logger = LoggerFactory.getLogger(TimedInitializer.class);

  private final Object myLock = new Object();
  private final int[] myDelays;
  private volatile boolean myInitialized = false;

  /**
   * Takes an array of milliseconds to wait between attempts
   */
  public TimedInitializer(int[] delays) {
    myDelays = delays;
  }

  @Override
  public void awaitInitialization() {
    if (myInitialized)
      return;
    quickTry();
    checkThread();
    synchronized (myLock) {
      quickTry();
      for (int n = 0; !myInitialized && n < myDelays.length; n++) {
        check();
        if (tryAction())
          myInitialized = true;
        else
          sleep(n);
      }
      if (!myInitialized)
        giveUp();
    }
  }

  private void checkThread() {
    // Threads whose name contains "jira-bootstrap" are flagged. With assertions enabled the call
    // fails with `AssertionError`; otherwise an error is logged and initialization continues.
    if (Thread.currentThread().getName().toLowerCase(Locale.US).contains("jira-bootstrap")) {

      assert false : this;

      logger.error("potential problem: calling TimedInitializer during JIRA bootstrap",
        new StructureRuntimeException("potential problem that could lead to delays and stalling during JIRA startup")
      );
    }
  }

  protected void quickTry() {
  }

  protected abstract boolean tryAction();

  protected abstract void giveUp();

  private void sleep(int n) {
    try {
      // An interrupted sleep restores the interrupt flag, calls `giveUp` and aborts by throwing
      // `RuntimeException`.
      Thread.sleep(myDelays[n]);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      giveUp();
      throw new RuntimeException(e);
    }
  }
}
