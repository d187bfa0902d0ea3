// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/**
 * n lists of longs of the same length, kept interleaved in one storage list: item i of list k sits at i * n + k.
 * An item here is the tuple of the n values at one index.
 */
public class LongParallelList {
  private final WritableLongList myStorage;
  private final int myListCount;

  public LongParallelList(WritableLongList storage, int listCount) {
    if (listCount < 1) throw new IllegalArgumentException("listCount " + listCount);
    if (storage.size() % listCount != 0) throw new IllegalArgumentException(storage.size() + " " + listCount);
    myStorage = storage;
    myListCount = listCount;
  }

  public int getListCount() {
    return myListCount;
  }

  public int size() {
    return myStorage.size() / myListCount;
  }

  public boolean isEmpty() {
    return myStorage.isEmpty();
  }

  public void clear() {
    myStorage.clear();
  }

  /** Value of list at index. */
  public long get(int index, int list) {
    return myStorage.get(offset(index, list));
  }

  /** Copies the item at index into buffer[0..n). */
  public void get(int index, long[] buffer) {
    myStorage.toNativeArray(offset(index, 0), buffer, 0, myListCount);
  }

  public void set(int index, int list, long value) {
    myStorage.set(offset(index, list), value);
  }

  /** Appends an item of n values. */
  public void add(long... values) {
    insert(size(), values);
  }

  /** Inserts an item of n values at index. */
  public void insert(int index, long... values) {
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

  /** A read-only view of one of the lists. */
  public LongList createListAccessor(int list) {
    if (list < 0 || list >= myListCount) throw new IndexOutOfBoundsException("list " + list + " " + myListCount);
    return new AbstractLongList() {
      @Override
      public int size() {
        return LongParallelList.this.size();
      }

      @Override
      public long get(int index) {
        return LongParallelList.this.get(index, list);
      }
    };
  }

  /** Iterates the items from index on. */
  public Iterator iterator(int from) {
    return new Iterator(from);
  }

  public class Iterator {
    private int myNext;

    private Iterator(int from) {
      myNext = from;
    }

    public boolean hasNext() {
      return myNext < size();
    }

    /** Moves to the next item and copies it into buffer[0..n). */
    public void next(long[] buffer) {
      get(myNext++, buffer);
    }
  }
}
