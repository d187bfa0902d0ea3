// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A sorted set kept in a sorted array: binary search to find, shift to insert or remove. */
abstract class SortedIntArraySet extends AbstractWritableIntSet implements IntSortedSet {
  final IntArray myValues = new IntArray();

  @Override
  public boolean contains(int value) {
    return myValues.binarySearch(value) >= 0;
  }

  @Override
  protected boolean include0(int value) {
    int i = myValues.binarySearch(value);
    if (i >= 0) return false;
    myValues.insert(-i - 1, value);
    return true;
  }

  @Override
  protected boolean exclude0(int value) {
    int i = myValues.binarySearch(value);
    if (i < 0) return false;
    myValues.removeAt(i);
    return true;
  }

  @Override
  public int size() {
    return myValues.size();
  }

  @Override
  public void clear() {
    myValues.clear();
  }

  @Override
  protected void toNativeArrayImpl(int[] dest, int destPos) {
    myValues.toNativeArray(0, dest, destPos, myValues.size());
  }

  @Override
  public IntIterator iterator() {
    return myValues.iterator();
  }
}
