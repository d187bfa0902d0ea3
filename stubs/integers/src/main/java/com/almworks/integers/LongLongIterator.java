// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Iterator;

/** Pairs (long, long); next() moves on and returns this iterator, left() and right() read the current pair. */
public interface LongLongIterator extends Iterator<LongLongIterator>, LongLongIterable {
  long left();

  long right();
}
