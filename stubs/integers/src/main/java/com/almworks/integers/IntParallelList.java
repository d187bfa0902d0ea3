// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** n lists of ints of the same length, kept interleaved in one storage list: item i of list k sits at i * n + k. */
public class IntParallelList {
  private final WritableIntList myStorage;
  private final int myListCount;

  public IntParallelList(WritableIntList storage, int listCount) {
    if (listCount < 1) throw new IllegalArgumentException("listCount " + listCount);
    if (storage.size() % listCount != 0) throw new IllegalArgumentException(storage.size() + " " + listCount);
    myStorage = storage;
    myListCount = listCount;
  }

  public int size() {
    return myStorage.size() / myListCount;
  }

  /** Copies the item at index into buffer[0..n). */
  public void get(int index, int[] buffer) {
    myStorage.toNativeArray(offset(index, 0), buffer, 0, myListCount);
  }

  public void set(int index, int list, int value) {
    myStorage.set(offset(index, list), value);
  }

  /** Inserts an item of n values at index. */
  public void insert(int index, int... values) {
    if (values.length != myListCount) throw new IllegalArgumentException(values.length + " " + myListCount);
    if (index < 0 || index > size()) throw new IndexOutOfBoundsException(index + " " + size());
    int at = index * myListCount;
    for (int k = 0; k < myListCount; k++) myStorage.insert(at + k, values[k]);
  }

  private int offset(int index, int list) {
    if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(index + " " + size());
    if (list < 0 || list >= myListCount) throw new IndexOutOfBoundsException("list " + list + " " + myListCount);
    return index * myListCount + list;
  }
}
