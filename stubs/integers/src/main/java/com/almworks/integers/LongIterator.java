// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Iterator;

/**
 * An iterator over longs that is its own element: {@link #next()} moves to the next value and returns this iterator,
 * whose {@link #value()} then gives the value. Before the first {@code next()} (and on an empty iterator) there is no
 * value: {@link #hasValue()} answers false and {@link #value()} throws {@link java.util.NoSuchElementException}.
 */
public interface LongIterator extends LongIterable, Iterator<LongIterator> {
  LongIterator EMPTY = new LongEmptyIterator();

  boolean hasValue();

  long value();

  long nextValue();
}
