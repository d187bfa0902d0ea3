/*
 * Measures the nanoseconds between successive calls to watch; each call also restarts the interval
 * from the clock reading it took.
 */
package com.almworks.structure.gantt.perfstats;

public class StopWatch {
  private long myLastChecked;

  public StopWatch() {
    myLastChecked = System.nanoTime();
  }

  public long watch() {
    long now = System.nanoTime();
    long nanosElapsed = now - myLastChecked;
    myLastChecked = now;
    return nanosElapsed;
  }
}
