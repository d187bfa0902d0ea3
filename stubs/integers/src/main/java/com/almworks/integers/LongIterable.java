// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** Iterated as {@code for (LongIterator it : iterable) it.value()}: each step yields the iterator itself. */
public interface LongIterable extends Iterable<LongIterator> {
  LongIterator iterator();
}
