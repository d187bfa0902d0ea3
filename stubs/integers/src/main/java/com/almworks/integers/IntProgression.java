// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** The list start, start + step, ... of count values. */
public class IntProgression extends AbstractIntList {
  private final int myStart;
  private final int myStep;
  private final int myCount;

  public IntProgression(int start, int step, int count) {
    myStart = start;
    myStep = step;
    myCount = Math.max(count, 0);
  }

  /** count values from start, step 1. */
  public static IntProgression arithmetic(int start, int count) {
    return new IntProgression(start, 1, count);
  }

  /** count values from start, each step apart (0 repeats start). */
  public static IntProgression arithmetic(int start, int count, int step) {
    return new IntProgression(start, step, count);
  }

  /** 0, 1, ..., to - 1. */
  public static IntProgression range(int to) {
    return range(0, to, 1);
  }

  /** from, from + 1, ..., to - 1. */
  public static IntProgression range(int from, int to) {
    return range(from, to, 1);
  }

  /** from, from + step, ... while below to (above it for a negative step). */
  public static IntProgression range(int from, int to, int step) {
    if (step == 0) throw new IllegalArgumentException("step 0");
    int count = step > 0 ? (to - from + step - 1) / step : (from - to - step - 1) / -step;
    return new IntProgression(from, step, count);
  }

  @Override
  public int size() {
    return myCount;
  }

  @Override
  public int get(int index) {
    if (index < 0 || index >= myCount) throw new IndexOutOfBoundsException(index + " " + myCount);
    return myStart + myStep * index;
  }

  /** Iterates count values from start, step apart. */
  public static class ArithmeticIterator extends AbstractIntIterator {
    private final int myStep;
    private final int myCount;
    private int myDone;
    private int myValue;

    public ArithmeticIterator(int start, int step, int count) {
      myStep = step;
      myCount = count;
      myValue = start - step;
    }

    @Override
    public boolean hasNext() {
      return myDone < myCount;
    }

    @Override
    public IntIterator next() {
      if (myDone >= myCount) throw new NoSuchElementException();
      myDone++;
      myValue += myStep;
      return this;
    }

    @Override
    public boolean hasValue() {
      return myDone > 0;
    }

    @Override
    public int value() {
      if (myDone == 0) throw new NoSuchElementException();
      return myValue;
    }
  }
}
