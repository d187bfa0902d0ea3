// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A sorted set read through a list that is sorted and holds no repeats; the list is not copied. */
public class LongListSet implements LongSortedSet {
  private final LongList myList;

  private LongListSet(LongList list) {
    myList = list;
  }

  public static LongListSet setFromSortedUniqueList(LongList sortedUnique) {
    assert sortedUnique.isSortedUnique() : sortedUnique;
    return new LongListSet(sortedUnique);
  }

  @Override
  public boolean contains(long value) {
    return myList.binarySearch(value) >= 0;
  }

  @Override
  public long[] toNativeArray() {
    return myList.toNativeArray();
  }

  @Override
  public int size() {
    return myList.size();
  }

  @Override
  public boolean isEmpty() {
    return myList.isEmpty();
  }

  @Override
  public LongIterator iterator() {
    return myList.iterator();
  }

  /** Sets are equal when they hold the same values, whatever their kind and order. */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof LongSet)) return false;
    LongSet other = (LongSet) o;
    if (other.size() != size()) return false;
    for (LongIterator it : other) if (!contains(it.value())) return false;
    return true;
  }

  /** The sum of the values' hash codes, so that it does not depend on order. */
  @Override
  public int hashCode() {
    int h = 0;
    for (LongIterator it : this) h += Long.hashCode(it.value());
    return h;
  }

  @Override
  public String toString() {
    return myList.toString();
  }
}
