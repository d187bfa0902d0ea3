// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** Iterated as {@code for (IntIterator it : iterable) it.value()}: each step yields the iterator itself. */
public interface IntIterable extends Iterable<IntIterator> {
  IntIterator iterator();
}
