// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/**
 * Collects longs and gives them back sorted without repeats. Added values wait in a buffer and are merged into the
 * sorted values when read.
 */
public class LongSetBuilder extends AbstractLongCollector implements LongSet {
  private LongArray mySorted;
  private final LongArray myBuffer;

  public LongSetBuilder() {
    this(16);
  }

  public LongSetBuilder(int capacity) {
    mySorted = new LongArray(capacity);
    myBuffer = new LongArray(capacity);
  }

  @Override
  public void add(long value) {
    myBuffer.add(value);
  }

  /** Adds the values of a list that is sorted without repeats. */
  public void mergeFromSortedCollection(LongList sortedUnique) {
    flush();
    mySorted = new LongArray(new LongUnionIteratorOfTwo(mySorted, sortedUnique));
  }

  private void flush() {
    if (myBuffer.isEmpty()) return;
    myBuffer.sortUnique();
    mySorted = new LongArray(new LongUnionIteratorOfTwo(mySorted, myBuffer));
    myBuffer.clear();
  }

  /** Iterates the values sorted without repeats; the builder must not change meanwhile. */
  @Override
  public LongIterator iterator() {
    return toTemporaryReadOnlySortedCollection().iterator();
  }

  public boolean isEmpty() {
    return mySorted.isEmpty() && myBuffer.isEmpty();
  }

  @Override
  public int size() {
    flush();
    return mySorted.size();
  }

  @Override
  public boolean contains(long value) {
    flush();
    return mySorted.binarySearch(value, 0, mySorted.size()) >= 0;
  }

  @Override
  public long[] toNativeArray() {
    flush();
    return mySorted.toNativeArray();
  }

  /** The values sorted without repeats, a copy. */
  public LongList toSortedCollection() {
    return toLongArray();
  }

  /** The values sorted without repeats, a copy. */
  public LongList toList() {
    return toLongArray();
  }

  /** The values sorted without repeats, a copy. */
  public LongArray toLongArray() {
    flush();
    return LongArray.copy(mySorted);
  }

  /** The values sorted without repeats, a copy. */
  public LongArray toArray() {
    return toLongArray();
  }

  /** The values sorted without repeats, given up by the builder, which is then empty. */
  public LongArray commitToArray() {
    flush();
    LongArray r = mySorted;
    mySorted = new LongArray();
    return r;
  }

  /** The values sorted without repeats, a view valid until the builder changes. */
  public LongList toTemporaryReadOnlySortedCollection() {
    flush();
    return mySorted;
  }

  /** Empties the builder; reuse keeps its arrays for the next values. */
  public void clear(boolean reuse) {
    if (reuse) mySorted.clear();
    else mySorted = new LongArray();
    myBuffer.clear();
  }
}
