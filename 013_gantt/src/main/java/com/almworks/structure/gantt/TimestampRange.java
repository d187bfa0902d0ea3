package com.almworks.structure.gantt;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A span of time between two timestamps (epoch millis), compared by value; weighed ranges extend it. A snapshot
 * baseline's data stores its range as {"start":..,"finish":..} and reads it back through the constructor.
 */
public class TimestampRange implements ITimestampRange {
  protected final long myStart;
  protected final long myFinish;

  @JsonCreator
  public TimestampRange(@JsonProperty("start") long start, @JsonProperty("finish") long finish) {
    myStart = start;
    myFinish = finish;
  }

  @Override
  public long getStart() {
    return myStart;
  }

  @Override
  public long getFinish() {
    return myFinish;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof lets a subclass equal a plain range with the same ends, unless it overrides
    // equals.
    if (!(o instanceof TimestampRange)) return false;
    TimestampRange that = (TimestampRange) o;
    return myStart == that.myStart && myFinish == that.myFinish;
  }

  @Override
  public int hashCode() {
    // For example, start 0 and finish 1 hash to 31 * 0 + 1 = 1.
    return 31 * Long.hashCode(myStart) + Long.hashCode(myFinish);
  }

  @Override
  public String toString() {
    return "TimestampRange(start=" + myStart + ", finish=" + myFinish + ")";
  }
}
