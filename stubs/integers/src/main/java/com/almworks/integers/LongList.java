// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.List;

/** An ordered list of longs, read-only through this interface. */
public interface LongList extends LongSizedIterable {
  LongList EMPTY = new Single(0) {
    @Override
    public int size() {
      return 0;
    }
  };

  long get(int index);

  /** The values at the indices, in the indices' order. */
  default LongList get(IntList indices) {
    LongArray r = new LongArray(indices.size());
    for (int i = 0; i < indices.size(); i++) r.add(get(indices.get(i)));
    return r;
  }

  /** Index of the first occurrence of the value, -1 when absent. */
  int indexOf(long value);

  boolean contains(long value);

  /**
   * On a list sorted ascending: the index of the value, or {@code -(insertion point) - 1} when absent, the insertion
   * point being the index of the first greater element (size() if none).
   */
  int binarySearch(long value);

  /** Sorted ascending, repeats allowed. */
  boolean isSorted();

  /** Sorted ascending without repeats. */
  boolean isSortedUnique();

  /** The same as {@link #isSortedUnique()}. */
  boolean isUniqueSorted();

  LongList subList(int from, int to);

  long[] toNativeArray();

  long[] toNativeArray(int startIndex, long[] dest, int destOffset, int length);

  List<Long> toList();

  LongListIterator iterator();

  LongListIterator iterator(int from);

  LongListIterator iterator(int from, int to);

  class Single extends AbstractLongList {
    private final long myValue;

    public Single(long value) {
      myValue = value;
    }

    @Override
    public int size() {
      return 1;
    }

    @Override
    public long get(int index) {
      if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(index + " " + size());
      return myValue;
    }
  }
}
