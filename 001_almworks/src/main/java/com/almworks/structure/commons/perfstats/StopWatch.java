/*
 * Returns nanoseconds since construction or the previous watch call, then restarts timing.
 */
package com.almworks.structure.commons.perfstats;

public class StopWatch {
  
  private long myLastChecked = System.nanoTime();

  public long watch() {
    final long now = System.nanoTime();
    final long delta = now - myLastChecked;
    myLastChecked = now;
    return delta;
  }
}
