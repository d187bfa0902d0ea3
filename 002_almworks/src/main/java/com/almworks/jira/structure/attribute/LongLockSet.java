/*
 * Per-id exclusion over long ids: lock waits until the id is free and claims it, unlock releases
 * it and wakes waiters, and after setOutdated lock returns false without claiming.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;

public final class LongLockSet {
  private static final long TIMEOUT = 5000L;
  private final WritableLongSet myLocks = new LongOpenHashSet();
  private volatile boolean myCurrent = true;

  public boolean lock(long id) throws InterruptedException {
    boolean myCurrent;
    synchronized(myLocks) {
      while (this.myCurrent && !myLocks.include(id)) {
        // setOutdated sends no notify, so a waiter sees the flag on the next unlock or after the
        // 5000 ms timeout.
        myLocks.wait(TIMEOUT);
      }
      myCurrent = this.myCurrent;
    }
    return myCurrent;
  }

  public void unlock(long id) {
    synchronized(myLocks) {
      myLocks.remove(id);
      myLocks.notifyAll();
    }
  }

  public void setOutdated() {
    myCurrent = false;
  }
}
