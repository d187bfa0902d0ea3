// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.List;

/** An ordered list of ints, read-only through this interface. */
public interface IntList extends IntSizedIterable {
  IntList EMPTY = new Single(0) {
    @Override
    public int size() {
      return 0;
    }
  };

  int get(int index);

  /** Index of the first occurrence of the value, -1 when absent. */
  int indexOf(int value);

  boolean contains(int value);

  /**
   * On a list sorted ascending: the index of the value, or {@code -(insertion point) - 1} when absent, the insertion
   * point being the index of the first greater element (size() if none).
   */
  int binarySearch(int value);

  /** Sorted ascending, repeats allowed. */
  boolean isSorted();

  /** Sorted ascending without repeats. */
  boolean isSortedUnique();

  /** The same as {@link #isSortedUnique()}. */
  boolean isUniqueSorted();

  IntList subList(int from, int to);

  int[] toNativeArray();

  int[] toNativeArray(int startIndex, int[] dest, int destOffset, int length);

  List<Integer> toList();

  /** The values at the indices, in the indices' order. */
  default IntList get(IntList indices) {
    IntArray r = new IntArray(indices.size());
    for (int i = 0; i < indices.size(); i++) r.add(get(indices.get(i)));
    return r;
  }

  IntListIterator iterator();

  IntListIterator iterator(int from);

  IntListIterator iterator(int from, int to);

  class Single extends AbstractIntList {
    private final int myValue;

    public Single(int value) {
      myValue = value;
    }

    @Override
    public int size() {
      return 1;
    }

    @Override
    public int get(int index) {
      if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(index + " " + size());
      return myValue;
    }
  }
}
