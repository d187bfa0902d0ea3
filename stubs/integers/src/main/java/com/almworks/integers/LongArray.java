// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Arrays;
import java.util.Collection;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.IntIntToInt;

/** A growing array of longs. */
public class LongArray extends AbstractLongList implements WritableLongList {
  private long[] myArray;
  private int mySize;

  public LongArray() {
    this(10);
  }

  public LongArray(int capacity) {
    myArray = new long[Math.max(capacity, 0)];
  }

  /** Takes the given array as its own, holding all its values: the list and the array then share them. */
  public LongArray(long[] hostArray) {
    this(hostArray, hostArray.length);
  }

  /** Takes the given array as its own, holding its first size values. */
  public LongArray(long[] hostArray, int size) {
    myArray = hostArray;
    mySize = size;
  }

  public LongArray(LongIterable values) {
    this(values instanceof LongSizedIterable ? ((LongSizedIterable) values).size() : 10);
    addAll(values);
  }

  public static LongArray create(long... values) {
    return new LongArray(values == null ? new long[0] : values, values == null ? 0 : values.length);
  }

  public static LongArray create(Collection<Long> values) {
    LongArray r = new LongArray(values.size());
    for (Long v : values) r.add(v);
    return r;
  }

  public static LongArray copy(long[] values) {
    return create(values == null ? null : values.clone());
  }

  public static LongArray copy(LongIterable values) {
    return new LongArray(values);
  }

  public static LongArray singleton(long value) {
    return create(value);
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public long get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    return myArray[index];
  }

  @Override
  public int indexOf(long value) {
    for (int i = 0; i < mySize; i++) if (myArray[i] == value) return i;
    return -1;
  }

  @Override
  public int binarySearch(long value, int from, int to) {
    return Arrays.binarySearch(myArray, from, to, value);
  }

  @Override
  public long[] toNativeArray() {
    return Arrays.copyOf(myArray, mySize);
  }

  @Override
  public long[] toNativeArray(int startIndex, long[] dest, int destOffset, int length) {
    if (startIndex < 0 || startIndex + length > mySize) throw new IndexOutOfBoundsException(startIndex + " " + length + " " + mySize);
    System.arraycopy(myArray, startIndex, dest, destOffset, length);
    return dest;
  }

  public void ensureCapacity(int capacity) {
    if (capacity > myArray.length) myArray = Arrays.copyOf(myArray, Math.max(capacity, Math.max(16, myArray.length * 2)));
  }

  @Override
  public void add(long value) {
    ensureCapacity(mySize + 1);
    myArray[mySize++] = value;
  }

  @Override
  public void addAll(LongIterable values) {
    if (values instanceof LongList) {
      LongList list = (LongList) values;
      int n = list.size();
      ensureCapacity(mySize + n);
      list.toNativeArray(0, myArray, mySize, n);
      mySize += n;
    } else {
      for (LongIterator it : values) add(it.value());
    }
  }

  @Override
  public void addAll(long... values) {
    ensureCapacity(mySize + values.length);
    System.arraycopy(values, 0, myArray, mySize, values.length);
    mySize += values.length;
  }

  @Override
  public void set(int index, long value) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    myArray[index] = value;
  }

  @Override
  public void insertMultiple(int index, long value, int count) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    ensureCapacity(mySize + count);
    System.arraycopy(myArray, index, myArray, index + count, mySize - index);
    Arrays.fill(myArray, index, index + count, value);
    mySize += count;
  }

  @Override
  public void insert(int index, long value) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    ensureCapacity(mySize + 1);
    System.arraycopy(myArray, index, myArray, index + 1, mySize - index);
    myArray[index] = value;
    mySize++;
  }

  @Override
  public long removeAt(int index) {
    long v = get(index);
    removeRange(index, index + 1);
    return v;
  }

  @Override
  public void removeRange(int from, int to) {
    if (from < 0 || to > mySize || from > to) throw new IndexOutOfBoundsException(from + " " + to + " " + mySize);
    System.arraycopy(myArray, to, myArray, from, mySize - to);
    mySize -= to - from;
  }

  @Override
  public void clear() {
    mySize = 0;
  }

  @Override
  public void sort(WritableLongList... sortAlso) {
    if (sortAlso.length == 0) {
      Arrays.sort(myArray, 0, mySize);
      return;
    }
    for (WritableLongList list : sortAlso) {
      if (list.size() != mySize) throw new IllegalArgumentException(list.size() + " " + mySize);
    }
    IntegersUtils.quicksort(mySize, (IntIntToInt) (i, j) -> Long.compare(myArray[i], myArray[j]), (IntIntProcedure) (i, j) -> {
      swap(i, j);
      for (WritableLongList list : sortAlso) list.swap(i, j);
    });
  }

  @Override
  public void swap(int i, int j) {
    long t = get(i);
    myArray[i] = get(j);
    myArray[j] = t;
  }

  @Override
  public void reverse() {
    for (int i = 0, j = mySize - 1; i < j; i++, j--) swap(i, j);
  }

  @Override
  public void insertAll(int index, LongList values) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    int n = values.size();
    ensureCapacity(mySize + n);
    System.arraycopy(myArray, index, myArray, index + n, mySize - index);
    values.toNativeArray(0, myArray, index, n);
    mySize += n;
  }

  @Override
  public void removeAll(LongIterable values) {
    LongOpenHashSet drop = LongOpenHashSet.createFrom(values);
    int w = 0;
    for (int i = 0; i < mySize; i++) if (!drop.contains(myArray[i])) myArray[w++] = myArray[i];
    mySize = w;
  }

  @Override
  public boolean remove(long value) {
    int w = 0;
    for (int i = 0; i < mySize; i++) if (myArray[i] != value) myArray[w++] = myArray[i];
    boolean removed = w < mySize;
    mySize = w;
    return removed;
  }

  /** On a list sorted without repeats: inserts the value in its place unless it is there; true if inserted. */
  public boolean addSorted(long value) {
    int i = binarySearch(value);
    if (i >= 0) return false;
    insert(-i - 1, value);
    return true;
  }

  /** On a list sorted without repeats: adds the values of another such list, keeping this one so. */
  public void merge(LongList sortedUnique) {
    if (sortedUnique.isEmpty()) return;
    long[] merged = new LongArray(new LongUnionIteratorOfTwo(this, sortedUnique)).toNativeArray();
    myArray = merged;
    mySize = merged.length;
  }

  /** Iterates with writable iterators: {@code for (WritableLongListIterator it : list.write()) it.remove();}. */
  public Iterable<WritableLongListIterator> write() {
    return () -> {
      WritableLongListIterator it = iterator();
      return new java.util.Iterator<WritableLongListIterator>() {
        @Override
        public boolean hasNext() {
          return it.hasNext();
        }

        @Override
        public WritableLongListIterator next() {
          return it.next();
        }

        @Override
        public void remove() {
          it.remove();
        }
      };
    };
  }

  /** The i-th value from the end: getLast(0) is the last one. */
  public long getLast(int i) {
    return get(mySize - 1 - i);
  }

  /** Removes and returns the last value. */
  public long removeLast() {
    return removeAt(mySize - 1);
  }

  /** The array that holds the values (its first size() places); changes to it show in the list. */
  public long[] extractHostArray() {
    return myArray;
  }

  @Override
  public void sortUnique() {
    sort();
    int w = 0;
    for (int i = 0; i < mySize; i++) if (w == 0 || myArray[w - 1] != myArray[i]) myArray[w++] = myArray[i];
    mySize = w;
  }

  @Override
  public WritableLongListIterator iterator() {
    return iterator(0, mySize);
  }

  @Override
  public WritableLongListIterator iterator(int from) {
    return iterator(from, mySize);
  }

  @Override
  public WritableLongListIterator iterator(int from, int to) {
    return new WritableIterator(from, to);
  }

  private class WritableIterator extends IndexIterator implements WritableLongListIterator {
    WritableIterator(int from, int to) {
      super(from, to);
    }

    @Override
    public WritableLongListIterator next() {
      super.next();
      return this;
    }

    @Override
    public void set(int offset, long value) {
      LongArray.this.set(index() + offset, value);
    }

    @Override
    public void remove() {
      removeAt(index());
      myNext--;
      myTo--;
      myHasValue = false;
    }
  }
}
