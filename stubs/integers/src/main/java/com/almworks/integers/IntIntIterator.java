// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Iterator;

/** Pairs (int, int); next() moves on and returns this iterator, left() and right() read the current pair. */
public interface IntIntIterator extends Iterator<IntIntIterator>, IntIntIterable {
  int left();

  int right();
}
