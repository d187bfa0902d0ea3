/*
 * Holds one weighted working range in epoch milliseconds. Its work is its length times weight/100,
 * and it also keeps a running total that adds all earlier segments' work, which the index
 * binary-searches.
 */
package com.almworks.structure.gantt.calendar;

import com.almworks.structure.gantt.TimestampRange;

class Segment extends TimestampRange {
  private final double myWeight;
  private final long myCumulativeWork;

  Segment(long startMillis, long finishMillis, double weight,
      long cumulativeAddition) {
    super(startMillis, finishMillis);
    myWeight = weight;
    // Work measured in milliseconds
    // part of the segment cumulative value
    myCumulativeWork = getWork() + cumulativeAddition;
  }

  public long getCumulativeWork() {
    return myCumulativeWork;
  }

  public long getWork() {
    // For example, one hour at weight 50 gives 3,600,000 × 0.5 = 1,800,000 ms of work.
    return Math.round((myFinish - myStart) * getDurationMultiplier());
  }

  public double getWeight() {
    return myWeight;
  }

  public boolean contains(long time) {
    // Both ends are inclusive, so an instant on a boundary counts as inside.
    return myStart <= time && myFinish >= time;
  }

  public double getDurationMultiplier() {
    return myWeight/100;
  }

  public long durationToFinish(long time) {
    if (time >= myFinish) {
      return 0;
    }
    return Math.round((myFinish - time) * getDurationMultiplier());
  }

  public long durationFromStart(long time) {
    if (time < myStart) {
      return 0;
    }
    return Math.round((time - myStart) * getDurationMultiplier());
  }
}
