// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A set of ints, read-only through this interface. */
public interface IntSet extends IntSizedIterable {
  boolean contains(int value);

  int[] toNativeArray();
}
