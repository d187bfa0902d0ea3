/*
 * Timestamp range carrying a float weight; equality and hash add the weight to the inherited range
 * comparison, using Float.compare, so NaN equals NaN and 0.0 differs from -0.0.
 */
package com.almworks.structure.gantt.calendar.weighed;

import com.almworks.structure.gantt.TimestampRange;
import com.atlassian.annotations.PublicApi;
import com.google.common.base.Objects;

/**
 * The interval that holds values of its weights within it.
 */
@PublicApi
public class WeighedTimestampRange extends TimestampRange {
  private final float myWeight;

  /**
   * @param weight The value of weight within this range
   */
  public WeighedTimestampRange(long start, long finish, float weight) {
    super(start, finish);
    myWeight = weight;
  }

  public float getWeight() {
    return myWeight;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WeighedTimestampRange)) return false;
    WeighedTimestampRange that = (WeighedTimestampRange) o;
    return super.equals(o) && Float.compare(myWeight, that.myWeight) == 0;
  }


  /**
   * Strictly later: a range starting exactly at the timestamp is not after it, which lets the
   * merger skip empty gap segments.
   */
  public boolean isAfter(Long timestamp) {
    return getStart() > timestamp;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), myWeight);
  }

  @Override
  public String toString() {
    return "{" + myStart + " - " + myFinish + ", " + myWeight + '}';
  }
}
