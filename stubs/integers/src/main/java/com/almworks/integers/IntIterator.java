// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Iterator;

/**
 * An iterator over ints that is its own element: {@link #next()} moves to the next value and returns this iterator,
 * whose {@link #value()} then gives the value. Before the first {@code next()} (and on an empty iterator) there is no
 * value: {@link #hasValue()} answers false and {@link #value()} throws {@link java.util.NoSuchElementException}.
 */
public interface IntIterator extends IntIterable, Iterator<IntIterator> {
  IntIterator EMPTY = new IntEmptyIterator();

  boolean hasValue();

  int value();

  int nextValue();

  /** An iterator over the one value. */
  class Single extends AbstractIntIterator {
    private final int myValue;
    private int myState; // 0 before, 1 on the value, 2 past it

    public Single(int value) {
      myValue = value;
    }

    @Override
    public boolean hasNext() {
      return myState == 0;
    }

    @Override
    public IntIterator next() {
      if (myState != 0) throw new java.util.NoSuchElementException();
      myState = 1;
      return this;
    }

    @Override
    public boolean hasValue() {
      return myState == 1;
    }

    @Override
    public int value() {
      if (myState != 1) throw new java.util.NoSuchElementException();
      return myValue;
    }
  }
}
