// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** Iterated as {@code for (LongLongIterator it : iterable) it.left(), it.right()}. */
public interface LongLongIterable extends Iterable<LongLongIterator> {
  LongLongIterator iterator();
}
