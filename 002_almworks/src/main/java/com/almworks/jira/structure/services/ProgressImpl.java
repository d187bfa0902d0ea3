/*
 * Thread-safe progress counter: tasks write to it through ProgressSink, and observers read it
 * through Progress. initialize fixes a unit total once, and increment moves units from left to
 * done. delegate() carves units into a child Delegate that shares the same lock; the child has its
 * own total, and its scaled completion counts toward the parent. Percent complete is the local
 * done count plus each delegate's share. Delegates forward activity and cancellation to the
 * instance that created them, so the whole tree shares them.
 */
package com.almworks.jira.structure.services;

import java.util.ArrayList;
import java.util.List;

public class ProgressImpl implements Progress, ProgressSink {
  /**
   * One monitor guards the whole tree, because every Delegate is built with its creator's lock.
   */
  protected final Object myLock;
  protected String myActivity;
  protected int myUnitsTotal;
  /**
   * The rule kept is done + left + units handed to delegates = total.
   */
  protected int myUnitsLeft;
  protected int myUnitsDone;
  protected List<Delegate> myDelegates;
  protected boolean myCancelled;

  public ProgressImpl() {
    this(new Object());
  }

  protected ProgressImpl(Object lock) {
    myLock = lock;
  }

  public void setActivity(final String activity) {
    synchronized (myLock) {
      myActivity = activity;
    }
  }

  public String getActivity() {
    synchronized (myLock) {
      return myActivity;
    }
  }

  public void initialize(int total) {
    synchronized (myLock) {
      // A total of 0 means "not initialized", so initialize succeeds only once and only with a
      // positive total.
      if (myUnitsTotal > 0)
        throw new IllegalStateException("already initialized");
      if (total <= 0)
        throw new IllegalArgumentException("total must be > 0: " + total);
      myUnitsTotal = total;
      myUnitsLeft = total;
      myUnitsDone = 0;
    }
  }

  /**
   * The check helpers do not lock; they require the caller to already hold myLock and throw
   * otherwise.
   */
  protected void checkLock() {
    if (!Thread.holdsLock(myLock))
      throw new IllegalMonitorStateException("not synchronized");
  }

  protected void checkInitialized() {
    checkLock();
    if (myUnitsTotal <= 0)
      throw new IllegalStateException("not initialized");
  }

  protected void checkIncrement(int units) {
    checkLock();
    // Valid increments are 0 through the units still left, so done can never exceed total.
    if (units < 0 || units > myUnitsLeft)
      throw new IllegalArgumentException("increment must be between 0 and " + myUnitsLeft + ": " + units);
  }

  public void increment(int units) {
    synchronized (myLock) {
      checkInitialized();
      checkIncrement(units);
      myUnitsDone += units;
      myUnitsLeft -= units;
    }
  }

  public void increment() {
    increment(1);
  }

  public void complete() {
    synchronized (myLock) {
      // The nested increment re-enters the same monitor, which Java allows. A delegate that was
      // never initialized gets a total of 1 so that complete() can mark it fully done, and nested
      // delegates complete recursively.
      if (myUnitsLeft > 0)
        increment(myUnitsLeft);
      if (myDelegates != null) {
        for (Delegate delegate : myDelegates) {
          if (delegate.myUnitsTotal <= 0)
            delegate.initialize(1);
          delegate.complete();
        }
      }
    }
  }

  public ProgressSink delegate(int units) {
    synchronized (myLock) {
      checkInitialized();
      checkIncrement(units);
      // Units given to a delegate leave myUnitsLeft but are not added to myUnitsDone; they count
      // only through getParentUnitsDone().
      myUnitsLeft -= units;
      Delegate delegate = new Delegate(myLock, units);
      if (myDelegates == null)
        myDelegates = new ArrayList<Delegate>(4);
      myDelegates.add(delegate);
      return delegate;
    }
  }

  protected int getUnitsDone() {
    checkLock();
    int result = myUnitsDone;
    if (myDelegates != null) {
      for (Delegate delegate : myDelegates)
        result += delegate.getParentUnitsDone();
    }
    // The cap keeps reported done from exceeding the total.
    return Math.min(myUnitsTotal, result);
  }

  protected int getProgressScaled(int scale) {
    if (scale < 0)
      throw new IllegalArgumentException("scale must be >= 0: " + scale);
    synchronized (myLock) {
      int done = getUnitsDone();
      // An uninitialized instance has total 0 and reports 0 here, which avoids a division by zero.
      if (done <= 0)
        return 0;
      if (done >= myUnitsTotal)
        return scale;
      // Example: total 10 with 3 done gives round(100*3/10)=30. A delegate given 4 parent units,
      // with its own total 8 and 2 done, reports round(4*2/8)=1, so the parent counts 3+1=4 done.
      return Math.max(0, Math.min(scale, Math.round(((float) scale) * done / myUnitsTotal)));
    }
  }

  public int getPercentComplete() {
    return getProgressScaled(100);
  }

  public void cancel() {
    synchronized (myLock) {
      myCancelled = true;
    }
  }

  public boolean isCancelled() {
    synchronized (myLock) {
      if (!myCancelled) {
        // Thread.interrupted() clears the calling thread's interrupt status, so an interrupt turns
        // into permanent cancellation.
        if (Thread.interrupted())
          myCancelled = true;
      }
      return myCancelled;
    }
  }

  /**
   * Created from inside delegate(), so its enclosing instance is the sink that made it; for nested
   * delegates, activity and cancel calls go up the chain to the root.
   */
  private class Delegate extends ProgressImpl {
    private final int myParentUnits;

    private Delegate(Object lock, int parentUnits) {
      super(lock);
      myParentUnits = parentUnits;
    }

    public void setActivity(String activity) {
      ProgressImpl.this.setActivity(activity);
    }

    public String getActivity() {
      return ProgressImpl.this.getActivity();
    }

    public void cancel() {
      ProgressImpl.this.cancel();
    }

    public boolean isCancelled() {
      return ProgressImpl.this.isCancelled();
    }

    public int getParentUnitsDone() {
      // Scales this delegate's own completion to the units the parent gave it.
      return getProgressScaled(myParentUnits);
    }
  }
}
