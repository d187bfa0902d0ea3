package com.almworks.jira.structure.services.aggregate;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of keys locked under one forest version; once marked outdated, waiting threads give up.
 */
final class LockSet<T> {
  private final static long TIMEOUT = 5000L;

  private final Set<T> myLocks = new HashSet<T>();
  private volatile boolean myIsCurrent = true;

  /**
   * @return <code>false</code> if this entry is outdated and if it was not locked
   */
  public boolean lock(T lock) throws InterruptedException {
    synchronized (myLocks) {
      // The wait is bounded by TIMEOUT so that the myIsCurrent flag is checked again even if no
      // notifyAll arrives.
      while(myIsCurrent && !myLocks.add(lock)) {
        myLocks.wait(TIMEOUT);
      }
      return myIsCurrent;
    }
  }

  /**
   * Can be called even if the entry was not locked
   */
  public void unlock(T lock) {
    synchronized (myLocks) {
      myLocks.remove(lock);
      myLocks.notifyAll();
    }
  }

  public void markOutdated() {
    myIsCurrent = false;
  }

  public boolean isOutdated() {
    return !myIsCurrent;
  }
}
