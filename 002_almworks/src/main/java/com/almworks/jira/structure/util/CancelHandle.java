/*
 * Holds a one-shot cancellation flag and a single callback slot. cancel() sets the flag only once,
 * then takes the registered callback and runs it outside the lock. If onCancel() is called after
 * cancellation, it runs the callback at once. After done(), callbacks are neither registered nor
 * run. Errors thrown by a callback are logged, except ThreadDeath, which is rethrown.
 */
package com.almworks.jira.structure.util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelHandle {
  private static final Logger logger = LoggerFactory.getLogger(CancelHandle.class);

  private final AtomicBoolean myCancelled = new AtomicBoolean();
  private volatile Runnable myWhenCancelled;
  private volatile boolean myDone;

  public void onCancel(Runnable r) {
    synchronized (this) {
      if (myDone) return;
      assert myWhenCancelled == null : myWhenCancelled;
      myWhenCancelled = r;
      if (!myCancelled.get()) return;
      myWhenCancelled = null;
    }
    try {
      r.run();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error("error cancelling", e);
    }
  }

  public void done() {
    myDone = true;
    myWhenCancelled = null;
  }

  public void cancel() {
    if (!myCancelled.compareAndSet(false, true)) return;
    if (myDone) return;
    Runnable whenCancelled;
    synchronized (this) {
      whenCancelled = myWhenCancelled;
      myWhenCancelled = null;
    }
    if (whenCancelled != null) {
      try {
        whenCancelled.run();
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error("error cancelling", e);
      }
    }
  }

  public boolean isCancelled() {
    return myCancelled.get();
  }
}
