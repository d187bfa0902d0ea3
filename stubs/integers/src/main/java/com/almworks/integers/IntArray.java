// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Arrays;
import java.util.Collection;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.IntIntToInt;

/** A growing array of ints. */
public class IntArray extends AbstractIntList implements WritableIntList {
  private int[] myArray;
  private int mySize;

  public IntArray() {
    this(10);
  }

  public IntArray(int capacity) {
    myArray = new int[Math.max(capacity, 0)];
  }

  /** Takes the given array as its own, holding all its values: the list and the array then share them. */
  public IntArray(int[] hostArray) {
    this(hostArray, hostArray.length);
  }

  /**
   * Takes the given array as its own, holding its first size values; a size beyond the array is a capacity: the list
   * then holds all the array's values, with room for size.
   */
  public IntArray(int[] hostArray, int size) {
    if (size > hostArray.length) {
      myArray = Arrays.copyOf(hostArray, size);
      mySize = hostArray.length;
    } else {
      myArray = hostArray;
      mySize = size;
    }
  }

  public IntArray(IntIterable values) {
    this(values instanceof IntSizedIterable ? ((IntSizedIterable) values).size() : 10);
    addAll(values);
  }

  public static IntArray create(int... values) {
    return new IntArray(values == null ? new int[0] : values, values == null ? 0 : values.length);
  }

  public static IntArray create(Collection<Integer> values) {
    IntArray r = new IntArray(values.size());
    for (Integer v : values) r.add(v);
    return r;
  }

  public static IntArray copy(int[] values) {
    return create(values == null ? null : values.clone());
  }

  public static IntArray copy(IntIterable values) {
    return new IntArray(values);
  }

  public static IntArray singleton(int value) {
    return create(value);
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public int get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    return myArray[index];
  }

  @Override
  public int indexOf(int value) {
    for (int i = 0; i < mySize; i++) if (myArray[i] == value) return i;
    return -1;
  }

  @Override
  public int binarySearch(int value, int from, int to) {
    return Arrays.binarySearch(myArray, from, to, value);
  }

  @Override
  public int[] toNativeArray() {
    return Arrays.copyOf(myArray, mySize);
  }

  @Override
  public int[] toNativeArray(int startIndex, int[] dest, int destOffset, int length) {
    if (startIndex < 0 || startIndex + length > mySize) throw new IndexOutOfBoundsException(startIndex + " " + length + " " + mySize);
    System.arraycopy(myArray, startIndex, dest, destOffset, length);
    return dest;
  }

  public void ensureCapacity(int capacity) {
    if (capacity > myArray.length) myArray = Arrays.copyOf(myArray, Math.max(capacity, Math.max(16, myArray.length * 2)));
  }

  @Override
  public void add(int value) {
    ensureCapacity(mySize + 1);
    myArray[mySize++] = value;
  }

  @Override
  public void addAll(IntIterable values) {
    if (values instanceof IntList) {
      IntList list = (IntList) values;
      int n = list.size();
      ensureCapacity(mySize + n);
      list.toNativeArray(0, myArray, mySize, n);
      mySize += n;
    } else {
      for (IntIterator it : values) add(it.value());
    }
  }

  @Override
  public void addAll(int... values) {
    ensureCapacity(mySize + values.length);
    System.arraycopy(values, 0, myArray, mySize, values.length);
    mySize += values.length;
  }

  @Override
  public void set(int index, int value) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    myArray[index] = value;
  }

  @Override
  public void insertMultiple(int index, int value, int count) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    ensureCapacity(mySize + count);
    System.arraycopy(myArray, index, myArray, index + count, mySize - index);
    Arrays.fill(myArray, index, index + count, value);
    mySize += count;
  }

  @Override
  public void insert(int index, int value) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    ensureCapacity(mySize + 1);
    System.arraycopy(myArray, index, myArray, index + 1, mySize - index);
    myArray[index] = value;
    mySize++;
  }

  @Override
  public int removeAt(int index) {
    int v = get(index);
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
  public void sort(WritableIntList... sortAlso) {
    if (sortAlso.length == 0) {
      Arrays.sort(myArray, 0, mySize);
      return;
    }
    for (WritableIntList list : sortAlso) {
      if (list.size() != mySize) throw new IllegalArgumentException(list.size() + " " + mySize);
    }
    IntegersUtils.quicksort(mySize, (IntIntToInt) (i, j) -> Integer.compare(myArray[i], myArray[j]), (IntIntProcedure) (i, j) -> {
      swap(i, j);
      for (WritableIntList list : sortAlso) list.swap(i, j);
    });
  }

  @Override
  public void swap(int i, int j) {
    int t = get(i);
    myArray[i] = get(j);
    myArray[j] = t;
  }

  @Override
  public void reverse() {
    for (int i = 0, j = mySize - 1; i < j; i++, j--) swap(i, j);
  }

  @Override
  public void insertAll(int index, IntList values) {
    if (index < 0 || index > mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    int n = values.size();
    ensureCapacity(mySize + n);
    System.arraycopy(myArray, index, myArray, index + n, mySize - index);
    values.toNativeArray(0, myArray, index, n);
    mySize += n;
  }

  @Override
  public boolean remove(int value) {
    int w = 0;
    for (int i = 0; i < mySize; i++) if (myArray[i] != value) myArray[w++] = myArray[i];
    boolean removed = w < mySize;
    mySize = w;
    return removed;
  }

  /** The i-th value from the end: getLast(0) is the last one. */
  public int getLast(int i) {
    return get(mySize - 1 - i);
  }

  /** Removes and returns the last value. */
  public int removeLast() {
    return removeAt(mySize - 1);
  }

  /** The array that holds the values (its first size() places); changes to it show in the list. */
  public int[] extractHostArray() {
    return myArray;
  }

  /** Both this and other sorted and unique: this becomes their sorted union, without duplicates. */
  public void merge(IntList other) {
    int[] a = new int[mySize + other.size()];
    int i = 0, j = 0, n = 0, on = other.size();
    while (i < mySize || j < on) {
      int v;
      if (j >= on || (i < mySize && myArray[i] < other.get(j))) v = myArray[i++];
      else if (i >= mySize || other.get(j) < myArray[i]) v = other.get(j++);
      else { v = myArray[i++]; j++; }
      a[n++] = v;
    }
    myArray = a;
    mySize = n;
  }

  @Override
  public void sortUnique() {
    sort();
    int w = 0;
    for (int i = 0; i < mySize; i++) if (w == 0 || myArray[w - 1] != myArray[i]) myArray[w++] = myArray[i];
    mySize = w;
  }

  @Override
  public WritableIntListIterator iterator() {
    return iterator(0, mySize);
  }

  @Override
  public WritableIntListIterator iterator(int from) {
    return iterator(from, mySize);
  }

  @Override
  public WritableIntListIterator iterator(int from, int to) {
    return new WritableIterator(from, to);
  }

  private class WritableIterator extends IndexIterator implements WritableIntListIterator {
    WritableIterator(int from, int to) {
      super(from, to);
    }

    @Override
    public WritableIntListIterator next() {
      super.next();
      return this;
    }

    @Override
    public void set(int offset, int value) {
      IntArray.this.set(index() + offset, value);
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
