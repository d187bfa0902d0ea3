// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A queue of ints in a ring buffer: add at the end, remove from the front, read by index from the front. Pinned
 * iterators keep their place among the values while values are removed from the front.
 */
public class IntCyclicQueue extends AbstractIntList {
  private int[] myArray;
  private int myHead;
  private int mySize;
  /** Values removed from the front so far: the value at index i was the (myRemoved + i)-th value added. */
  private int myRemoved;
  private final List<PinnedIterator> myIterators = new ArrayList<>();

  public IntCyclicQueue(int capacity) {
    myArray = new int[Math.max(capacity, 1)];
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public int get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    return myArray[(myHead + index) % myArray.length];
  }

  /** Grows the ring so that n more values fit without another growth. */
  public void ensureRoomToAdd(int n) {
    int need = mySize + n;
    if (need <= myArray.length) return;
    int[] a = new int[Math.max(need, myArray.length * 2)];
    for (int i = 0; i < mySize; i++) a[i] = get(i);
    myArray = a;
    myHead = 0;
  }

  public void add(int value) {
    if (mySize == myArray.length) {
      int[] a = new int[myArray.length * 2];
      for (int i = 0; i < mySize; i++) a[i] = get(i);
      myArray = a;
      myHead = 0;
    }
    myArray[(myHead + mySize) % myArray.length] = value;
    mySize++;
  }

  /** Removes and returns the front value. */
  public int removeFirst() {
    if (mySize == 0) throw new NoSuchElementException();
    int v = get(0);
    removeFirst(1);
    return v;
  }

  /**
   * Removes n values from the front.
   * @throws IllegalStateException if an attached pinned iterator has not read one of them yet
   */
  public void removeFirst(int n) {
    if (n < 0 || n > mySize) throw new IndexOutOfBoundsException(n + " " + mySize);
    for (PinnedIterator it : myIterators) {
      if (it.myNext < myRemoved + n)
        throw new IllegalStateException("Iterator " + it + " prevents from removing " + n + " values");
    }
    myHead = (myHead + n) % myArray.length;
    mySize -= n;
    myRemoved += n;
  }

  /**
   * Removes all values.
   * @throws IllegalStateException if an attached pinned iterator has not read one of them yet
   */
  public void clear() {
    removeFirst(mySize);
  }

  /** An iterator, attached to this queue, whose next() gives the value now at the index. */
  public PinnedIterator pinnedIterator(int index) {
    PinnedIterator it = new PinnedIterator(myRemoved + index);
    myIterators.add(it);
    return it;
  }

  /** Lets the queue remove values that the iterator has not read. */
  public void detach(PinnedIterator iterator) {
    myIterators.remove(iterator);
  }

  /** The values, each followed by "*" where an attached iterator's next value is. */
  public String toStringWithPiterators() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < mySize; i++) {
      sb.append(i > 0 ? ", " : "").append(get(i));
      for (PinnedIterator it : myIterators) {
        if (it.index() == i) {
          sb.append('*');
          break;
        }
      }
    }
    return sb.append(')').toString();
  }

  public class PinnedIterator extends AbstractIntIterator {
    /** Position, counted over all values ever added, of the value that next() gives. */
    private int myNext;
    private int myAge;

    private PinnedIterator(int next) {
      myNext = next;
    }

    @Override
    public boolean hasNext() {
      int i = index();
      return i >= 0 && i < mySize;
    }

    @Override
    public PinnedIterator next() {
      if (!hasNext()) throw new NoSuchElementException(toString());
      myNext++;
      myAge++;
      return this;
    }

    @Override
    public boolean hasValue() {
      int i = index() - 1;
      return myAge > 0 && i >= 0 && i < mySize;
    }

    @Override
    public int value() {
      if (!hasValue()) throw new NoSuchElementException(toString());
      return get(index() - 1);
    }

    /** How many times next() was called: 0 right after pinning. */
    public int age() {
      return myAge;
    }

    /** The index in the queue, from the front, of the value that next() gives. */
    public int index() {
      return myNext - myRemoved;
    }

    public void detach() {
      IntCyclicQueue.this.detach(this);
    }

    @Override
    public String toString() {
      return "@" + index() + " of " + mySize;
    }
  }
}
