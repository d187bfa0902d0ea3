// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A set of longs, read-only through this interface. */
public interface LongSet extends LongSizedIterable {
  LongSortedSet EMPTY = LongListSet.setFromSortedUniqueList(LongList.EMPTY);

  boolean contains(long value);

  long[] toNativeArray();
}
