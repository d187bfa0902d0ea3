// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.util;

import com.almworks.integers.*;

/**
 * Collects ints and gives them back sorted without repeats. Added values wait in a buffer and are merged into the
 * sorted values when read.
 */
public class IntSetBuilder extends AbstractIntCollector {
  private IntArray mySorted;
  private final IntArray myBuffer;

  public IntSetBuilder() {
    this(16);
  }

  public IntSetBuilder(int capacity) {
    mySorted = new IntArray(capacity);
    myBuffer = new IntArray(capacity);
  }

  @Override
  public void add(int value) {
    myBuffer.add(value);
  }

  /** Adds the values of a list that is sorted without repeats. */
  public void mergeFromSortedCollection(IntList sortedUnique) {
    flush();
    mySorted.addAll(sortedUnique);
    mySorted.sortUnique();
  }

  private void flush() {
    if (myBuffer.isEmpty()) return;
    mySorted.addAll(myBuffer);
    mySorted.sortUnique();
    myBuffer.clear();
  }

  public boolean isEmpty() {
    return mySorted.isEmpty() && myBuffer.isEmpty();
  }

  /** The values sorted without repeats, a copy. */
  public IntList toSortedCollection() {
    return toIntArray();
  }

  /** The values sorted without repeats, a copy. */
  public IntList toList() {
    return toIntArray();
  }

  /** The values sorted without repeats, a copy. */
  public IntArray toIntArray() {
    flush();
    return IntArray.copy(mySorted);
  }

  /** The values sorted without repeats, given up by the builder, which is then empty. */
  public IntArray commitToArray() {
    flush();
    IntArray r = mySorted;
    mySorted = new IntArray();
    return r;
  }

  /** The values sorted without repeats, a view valid until the builder changes. */
  public IntList toTemporaryReadOnlySortedCollection() {
    flush();
    return mySorted;
  }

  /** Empties the builder; reuse keeps its arrays for the next values. */
  public void clear(boolean reuse) {
    if (reuse) mySorted.clear();
    else mySorted = new IntArray();
    myBuffer.clear();
  }
}
