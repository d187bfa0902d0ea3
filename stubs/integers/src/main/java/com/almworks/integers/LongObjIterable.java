// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** Iterated as {@code for (LongObjIterator<T> it : iterable) it.left(), it.right()}. */
public interface LongObjIterable<T> extends Iterable<LongObjIterator<T>> {
  LongObjIterator<T> iterator();
}
