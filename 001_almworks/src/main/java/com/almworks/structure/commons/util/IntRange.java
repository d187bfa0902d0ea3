/*
 * Immutable half-open integer interval [from, to) that rejects reversed bounds, compares by start
 * then end, and is empty when both bounds are equal.
 */
package com.almworks.structure.commons.util;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

@Immutable
public final class IntRange implements Comparable<IntRange> {
  public static final IntRange ZERO = new IntRange(0, 0);

  private final int myFrom;
  private final int myTo;

  public IntRange(int from, int to) {
    // Equal bounds are allowed and give an empty range such as ZERO; only a start past the end is
    // refused.
    if (from > to)
      throw new IllegalArgumentException("invalid range: [" + from + ", " + to + ")");
    myFrom = from;
    myTo = to;
  }

  public static IntRange fromStartAndLength(int start, int length) {
    if (length < 0)
      throw new IllegalArgumentException("length < 0: " + length);
    // If start + length overflows, the sum wraps below start and the constructor throws, so a
    // wrapped range is never built.
    return new IntRange(start, start + length);
  }

  public int getFrom() {
    return myFrom;
  }

  public int getTo() {
    return myTo;
  }

  public boolean isEmpty() {
    return myFrom == myTo;
  }

  @Override
  public String toString() {
    return "[" + myFrom + ", " + myTo + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IntRange intRange = (IntRange) o;
    return myFrom == intRange.myFrom && myTo == intRange.myTo;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFrom, myTo);
  }

  @Override
  public int compareTo(@NotNull IntRange o) {
    // Orders by start, then by end: [1,3) sorts before [1,5), which sorts before [2,2).
    int comp = Integer.compare(myFrom, o.myFrom);
    return comp != 0 ? comp : Integer.compare(myTo, o.myTo);
  }
}
