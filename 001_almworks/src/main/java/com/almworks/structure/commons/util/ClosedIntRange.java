/*
 * Immutable inclusive integer interval whose bounds are sorted at construction, so min never
 * exceeds max whatever order the arguments come in.
 */
package com.almworks.structure.commons.util;

import java.util.Objects;

public final class ClosedIntRange {
  private final int myMin;
  private final int myMax;

  public ClosedIntRange(int number1, int number2) {
    // Arguments (7, 3) give min 3 and max 7, and equal arguments give a one-value range.
    if (number2 < number1) {
      myMin = number2;
      myMax = number1;
    } else {
      myMin = number1;
      myMax = number2;
    }
  }

  public int getMin() {
    return myMin;
  }

  public int getMax() {
    return myMax;
  }

  public boolean contains(int value) {
    // Both ends are inclusive, so [3, 7] contains 3 and 7 but not 8.
    return value >= myMin && value <= myMax;
  }

  @Override
  public String toString() {
    return "[" + myMin + ", " + myMax + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ClosedIntRange that = (ClosedIntRange) o;
    return myMin == that.myMin &&
            myMax == that.myMax;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myMin, myMax);
  }
}
