// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A set of longs, read-only through this interface. */
public interface LongSet extends LongSizedIterable {
  LongSortedSet EMPTY = LongListSet.setFromSortedUniqueList(LongList.EMPTY);

  boolean contains(long value);

  long[] toNativeArray();

  /** Writes the values into dest (of at least size() places) and returns it. */
  default long[] toNativeArray(long[] dest) {
    int i = 0;
    for (LongIterator it : this) dest[i++] = it.value();
    return dest;
  }

  /** The values in a new array, in this set's order. */
  default LongArray toArray() {
    return LongArray.create(toNativeArray());
  }

  /** Whether the set holds any of the values. */
  default boolean containsAny(LongIterable values) {
    for (LongIterator it : values) if (contains(it.value())) return true;
    return false;
  }
}
