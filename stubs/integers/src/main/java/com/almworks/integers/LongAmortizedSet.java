// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class LongAmortizedSet extends SortedLongArraySet {
  /** Iterates, in ascending order, the values not below the given one. */
  public LongIterator tailIterator(long from) {
    int i = myValues.binarySearch(from);
    return myValues.iterator(i >= 0 ? i : -i - 1);
  }
}
