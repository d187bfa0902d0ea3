package com.almworks.jira.structure.statistics.perf;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts how often a condition held and how often not, for the current window (since the last {@link #takeSnapshot()})
 * and in total.
 */
public class RatioCounter {
  /**
   * The names are fixed at construction. The tracker keeps the names given at the first call for a
   * prefix and ignores the names of later calls.
   */
  private final String myTrueValuesName;
  private final String myFalseValuesName;
  private long myWindowTrue;
  private long myWindowFalse;
  private long myTotalTrue;
  private long myTotalFalse;

  public RatioCounter(@NotNull String trueValuesName, @NotNull String falseValuesName) {
    myTrueValuesName = trueValuesName;
    myFalseValuesName = falseValuesName;
  }

  /**
   * Synchronized so the window and total counts always move together.
   */
  public synchronized void count(boolean value) {
    if (value) {
      myWindowTrue++;
      myTotalTrue++;
    } else {
      myWindowFalse++;
      myTotalFalse++;
    }
  }

  /** The window's and the total counts; the window starts again from zero. */
  @NotNull
  public synchronized FullSnapshot takeSnapshot() {
    // Both snapshots are built before the window is zeroed; the totals are never reset.
    FullSnapshot snapshot = new FullSnapshot(snapshot(myWindowTrue, myWindowFalse), snapshot(myTotalTrue, myTotalFalse));
    myWindowTrue = 0;
    myWindowFalse = 0;
    return snapshot;
  }

  @Nullable
  private Snapshot snapshot(long trueValues, long falseValues) {
    // Null when nothing was counted, so getTrueToAllRatio on a snapshot never divides by zero.
    return trueValues + falseValues == 0 ? null : new Snapshot(myTrueValuesName, trueValues, myFalseValuesName, falseValues);
  }

  public static class Snapshot {
    private final String myTrueValuesName;
    private final long myTrueValues;
    private final String myFalseValuesName;
    private final long myFalseValues;

    public Snapshot(String trueValuesName, long trueValues, String falseValuesName, long falseValues) {
      myTrueValuesName = trueValuesName;
      myTrueValues = trueValues;
      myFalseValuesName = falseValuesName;
      myFalseValues = falseValues;
    }

    public String getTrueValuesName() {
      return myTrueValuesName;
    }

    public long getTrueValues() {
      return myTrueValues;
    }

    public String getFalseValuesName() {
      return myFalseValuesName;
    }

    public long getFalseValues() {
      return myFalseValues;
    }

    public long getAll() {
      return myTrueValues + myFalseValues;
    }

    /**
     * Example: 3 true and 1 false give all = 4 and a ratio of 0.75.
     */
    public double getTrueToAllRatio() {
      return (double) myTrueValues / getAll();
    }
  }

  /** The counts of a window and the total; either is null when nothing was counted. */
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
