package com.almworks.jira.structure.util.progress;

import com.almworks.jira.structure.api.process.ProgressGauge;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe implementation of progress gauge and progress sink.
 * Multiple threads can simultneously report progress on their assigned parts
 * of overall work. Main instance of this tracker must have total specified,
 * and then (recursively) delegated sinks must also have totals specified.
 * Progress reporters may spawn more delegates and report progress on those.
 * Progress is understood as reaching totals for each level of delegation.
 * Example: main progress has total of 5000, 4000 allocated to delegate1,
 * then delegate1 has total 300, 200 allocated to delegate2, then delegate2
 * completes its task and reports complete(). If progress is observed at with
 * getPercentComplete, all units of delegate2 and delegate1's parent will
 * be counted toward completion.
 *
 */
public class ProgressImpl implements ProgressGauge, ProgressSink {
  /**
   * Shared with every Delegate, so the whole tree of sinks is guarded by one monitor and totals
   * are read consistently.
   */
  private final Object myLock;

  private I18nText myActivity;
  private int myUnitsTotal;
  private int myUnitsLeft;
  private int myUnitsDone;
  private List<Delegate> myDelegates;
  private boolean myCancelled;

  public ProgressImpl() {
    this(new Object());
  }

  private ProgressImpl(Object lock) {
    myLock = lock;
  }

  @Override
  public void setActivity(String i18nKey, Object... arguments) {
    synchronized (myLock) {
      myActivity = new I18nText(i18nKey, arguments);
    }
  }

  @Override
  public I18nText getActivity() {
    synchronized (myLock) {
      return myActivity;
    }
  }

  @Override
  public void initialize(int total) {
    synchronized (myLock) {
      // A total of 0 leaves the gauge uninitialized, so initialize may be called again and
      // increment or delegate will throw.
      if (myUnitsTotal > 0)
        throw new IllegalStateException("already initialized");
      if (total < 0)
        throw new IllegalArgumentException("total must be >= 0: " + total);
      myUnitsTotal = total;
      myUnitsLeft = total;
      myUnitsDone = 0;
    }
  }

  @Override
  public void increment(int units) {
    synchronized (myLock) {
      checkInitialized();
      checkIncrement(units);
      myUnitsDone += units;
      // myUnitsLeft also drops when units are handed to delegates, so increments and delegations
      // together can never exceed the total.
      myUnitsLeft -= units;
    }
  }

  protected void checkInitialized() {
    checkLock();
    if (myUnitsTotal <= 0)
      throw new IllegalStateException("not initialized");
  }

  protected void checkLock() {
    if (!Thread.holdsLock(myLock))
      throw new IllegalMonitorStateException("not synchronized");
  }

  protected void checkIncrement(int units) {
    checkLock();
    if (!(units >= 0 && units <= myUnitsLeft)) {
      throw new IllegalArgumentException("increment must be between 0 and " + myUnitsLeft + ": " + units);
    }
  }

  public void setDone(int units) {
    // todo: or synchronize on the parent?
    synchronized (myLock) {
      checkInitialized();
      checkUnitsDone(units);
      myUnitsDone = units;
      // Setting done units ignores what was handed to delegates, so myUnitsLeft can grow back;
      // only units not below the current done count are accepted.
      myUnitsLeft = myUnitsTotal - units;
    }
  }

  protected void checkUnitsDone(int units) {
    checkLock();
    if (!(units >= myUnitsDone && units <= myUnitsTotal)) {
      throw new IllegalArgumentException("units done must be between " + myUnitsDone + " and " + myUnitsTotal + ": " + units);
    }
  }

  @Override
  public void complete() {
    synchronized (myLock) {
      // A second complete() call, or one on an instance with total 0, skips initialization
      // checking and only completes delegates again.
      if (myUnitsLeft > 0) { // otherwise it's not an error to call this after complete()
        checkInitialized();
        myUnitsDone = myUnitsTotal;
        myUnitsLeft = 0;
      }
      // complete delegates in any case (in case one of delegates was not completed explicitly)
      if (myDelegates != null) {
        for (ProgressImpl delegate : myDelegates) {
          if (delegate.myUnitsTotal <= 0)
            delegate.initialize(1);
          delegate.complete();
        }
      }
    }
  }

  @Override
  public ProgressSink delegate(int units) {
    synchronized (myLock) {
      checkInitialized();
      checkIncrement(units);
      // Delegated units leave myUnitsLeft but not myUnitsDone; they count as done only through the
      // delegate's scaled progress.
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
    // Capped because own units plus delegate shares can exceed the total after setDone.
    return Math.min(myUnitsTotal, result);
  }

  protected int getProgressScaled(int scale) {
    if (scale < 0)
      throw new IllegalArgumentException("scale must be >= 0: " + scale);
    synchronized (myLock) {
      int done = getUnitsDone();
      if (done <= 0)
        return 0;
      if (done >= myUnitsTotal)
        return scale;
      // Example: total 5000, 1000 done, scale 4000 gives 800. The clamp holds the result within
      // 0..scale despite rounding.
      return Math.max(0, Math.min(scale, Math.round((float) scale * done / myUnitsTotal)));
    }
  }

  @Override
  public int getPercentComplete() {
    synchronized (myLock) {
      // -1 signals that no total has been set yet.
      return myUnitsTotal <= 0 ? -1 : getProgressScaled(100);
    }
  }

  @Override
  public void cancel() {
    synchronized (myLock) {
      myCancelled = true;
    }
  }

  @Override
  public boolean isCancelled() {
    synchronized (myLock) {
      if (myCancelled)
        return true;
    }
    // interrupted exceptions must have not happened even if flag got cleared
    if (Thread.interrupted()) {
      cancel();
      return true;
    }
    return false;
  }

  /**
   * Shares the parent's lock; activity and cancellation are forwarded to the parent, while units
   * are tracked separately and scaled into the parent's share.
   */
  private class Delegate extends ProgressImpl {
    private final int myParentUnits;

    private Delegate(Object lock, int parentUnits) {
      super(lock);
      myParentUnits = parentUnits;
    }

    public void setActivity(String i18nKey, Object... arguments) {
      ProgressImpl.this.setActivity(i18nKey, arguments);
    }

    public I18nText getActivity() {
      return ProgressImpl.this.getActivity();
    }

    public void cancel() {
      ProgressImpl.this.cancel();
    }

    public boolean isCancelled() {
      return ProgressImpl.this.isCancelled();
    }

    public int getParentUnitsDone() {
      // Called while the shared lock is held; re-entering the same monitor is allowed.
      return getProgressScaled(myParentUnits);
    }
  }
}
