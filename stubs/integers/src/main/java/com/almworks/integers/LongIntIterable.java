// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** Iterated as {@code for (LongIntIterator it : iterable) it.left(), it.right()}. */
public interface LongIntIterable extends Iterable<LongIntIterator> {
  LongIntIterator iterator();
}
