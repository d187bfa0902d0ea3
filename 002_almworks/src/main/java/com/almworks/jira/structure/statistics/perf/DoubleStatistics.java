package com.almworks.jira.structure.statistics.perf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Count, average, minimum and maximum of the values added, for the current window (since the last
 * {@link #takeSnapshot()}) and in total.
 */
public class DoubleStatistics {
  private final Accumulator myWindow = new Accumulator();
  private final Accumulator myTotal = new Accumulator();

  public synchronized void add(double value) {
    myWindow.add(value);
    myTotal.add(value);
  }

  /** The window's and the total statistics; the window starts again empty. */
  @NotNull
  public synchronized FullSnapshot takeSnapshot() {
    // The snapshot is taken before the reset; only the window is reset, never the total.
    FullSnapshot snapshot = new FullSnapshot(myWindow.snapshot(), myTotal.snapshot());
    myWindow.reset();
    return snapshot;
  }

  private static class Accumulator {
    private long myCount;
    private double mySum;
    private double myMin;
    private double myMax;

    void add(double value) {
      // The first value after a reset seeds min and max, because reset leaves the old min and max
      // in place and a zero count makes them ignored.
      myMin = myCount == 0 ? value : Math.min(myMin, value);
      myMax = myCount == 0 ? value : Math.max(myMax, value);
      mySum += value;
      myCount++;
    }

    /**
     * Min and max need no clearing: add overwrites them while the count is zero, and snapshot
     * returns null then.
     */
    void reset() {
      myCount = 0;
      mySum = 0;
    }

    @Nullable
    Snapshot snapshot() {
      // Null for an empty accumulator, so the average never divides by zero. Example: values 2, 4,
      // 9 give count 3, average 5.0, min 2, max 9.
      return myCount == 0 ? null : new Snapshot(myCount, mySum / myCount, myMin, myMax);
    }
  }

  public static class Snapshot {
    private final long myCount;
    private final double myAverage;
    private final double myMin;
    private final double myMax;

    public Snapshot(long count, double average, double min, double max) {
      myCount = count;
      myAverage = average;
      myMin = min;
      myMax = max;
    }

    public long getCount() {
      return myCount;
    }

    public double getAverage() {
      return myAverage;
    }

    public double getMin() {
      return myMin;
    }

    public double getMax() {
      return myMax;
    }
  }

  /** The statistics of a window and the total; either is null when it holds no value. */
  public static class FullSnapshot {
    @Nullable
    private final Snapshot myWindow;
    @Nullable
    private final Snapshot myTotal;

    public FullSnapshot(@Nullable Snapshot window, @Nullable Snapshot total) {
      myWindow = window;
      myTotal = total;
    }

    @Nullable
    public Snapshot getWindow() {
      return myWindow;
    }

    @Nullable
    public Snapshot getTotal() {
      return myTotal;
    }
  }
}
