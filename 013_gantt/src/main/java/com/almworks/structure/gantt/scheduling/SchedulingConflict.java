/*
 * An immutable value for one scheduling conflict. It holds the conflict's type, expected time,
 * difference, maximum estimate and whether it is ignored, and two conflicts with the same five
 * values count as equal.
 */
package com.almworks.structure.gantt.scheduling;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SchedulingConflict {
  private final ConflictType myType;
  private final long myExpectedTime;
  private final long myDiff;
  private final long myMaxEstimate;
  private final boolean myIgnored;

  public SchedulingConflict(ConflictType type, long expectedTime, long diff, long maxEstimate, boolean ignored) {
    myType = type;
    myExpectedTime = expectedTime;
    myDiff = diff;
    myMaxEstimate = maxEstimate;
    myIgnored = ignored;
  }

  public ConflictType getType() {
    return myType;
  }

  public long getExpectedTime() {
    return myExpectedTime;
  }

  public long getDiff() {
    return myDiff;
  }

  public long getMaxEstimate() {
    return myMaxEstimate;
  }

  public boolean isIgnored() {
    return myIgnored;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain SchedulingConflict.
    if (o == null || getClass() != o.getClass()) return false;

    SchedulingConflict that = (SchedulingConflict) o;

    return new EqualsBuilder()
      .append(myType, that.myType)
      .append(myExpectedTime, that.myExpectedTime)
      .append(myDiff, that.myDiff)
      .append(myMaxEstimate, that.myMaxEstimate)
      .append(myIgnored, that.myIgnored)
      .isEquals();
  }

  @Override
  public int hashCode() {
    // The hash uses the same five fields as equals, so equal conflicts always hash alike and hash
    // sets can remove duplicates. HashCodeBuilder requires both seeds to be odd.
    return new HashCodeBuilder(17, 37)
      .append(myType)
      .append(myExpectedTime)
      .append(myDiff)
      .append(myMaxEstimate)
      .append(myIgnored)
      .toHashCode();
  }
}
