// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.*;

/**
 * Collects ints and gives them back sorted without repeats. Added values wait in a buffer and are merged into the
 * sorted values when read.
 */
public class IntSetBuilder extends AbstractIntCollector {
  private final IntArray mySorted = new IntArray();
  private final IntArray myBuffer = new IntArray();

  @Override
  public void add(int value) {
    myBuffer.add(value);
  }

  /** Adds the values of a list that is sorted without repeats. */
  public void mergeFromSortedCollection(IntList sortedUnique) {
    myBuffer.addAll(sortedUnique);
  }

  /** The values sorted without repeats, a view valid until the builder changes. */
  public IntList toTemporaryReadOnlySortedCollection() {
    if (!myBuffer.isEmpty()) {
      mySorted.addAll(myBuffer);
      mySorted.sortUnique();
      myBuffer.clear();
    }
    return mySorted;
  }

  public void clear() {
    mySorted.clear();
    myBuffer.clear();
  }
}
