// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Iterator;

/** Pairs (long key, value); next() moves on and returns this iterator, left() and right() read the current pair. */
public interface LongObjIterator<T> extends Iterator<LongObjIterator<T>>, LongObjIterable<T> {
  long left();

  T right();
}
