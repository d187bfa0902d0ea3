// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A list of ints kept as runs of equal values: the start index of each run and its value. */
public class IntSameValuesList extends AbstractIntList {
  private final IntArray myRunStarts = new IntArray();
  private final IntArray myRunValues = new IntArray();
  private int mySize;

  public void add(int value) {
    if (mySize == 0 || myRunValues.getLast(0) != value) {
      myRunStarts.add(mySize);
      myRunValues.add(value);
    }
    mySize++;
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public int get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    return myRunValues.get(run(index));
  }

  private int run(int index) {
    int r = myRunStarts.binarySearch(index);
    return r >= 0 ? r : -r - 2;
  }

  /** The index of the first value after index that differs from the value at index; -1 if none does. */
  public int getNextDifferentValueIndex(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    int r = run(index) + 1;
    return r < myRunStarts.size() ? myRunStarts.get(r) : -1;
  }
}
