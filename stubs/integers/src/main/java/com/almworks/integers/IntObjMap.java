// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A map from int keys to values, read-only through this interface; get() answers null for a missing key. */
public interface IntObjMap<T> extends Iterable<IntObjIterator<T>> {
  T get(int key);

  boolean containsKey(int key);

  int size();

  boolean isEmpty();

  IntSet keySet();

  IntIterator keysIterator();

  /** The values in a new list, in iteration order. */
  java.util.List<T> values();

  IntObjIterator<T> iterator();
}
