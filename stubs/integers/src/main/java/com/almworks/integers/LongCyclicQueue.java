// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A queue of longs in a ring buffer: add at the end, remove from the front. */
public class LongCyclicQueue extends AbstractLongList {
  private long[] myArray = new long[16];
  private int myHead;
  private int mySize;

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public long get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " " + mySize);
    return myArray[(myHead + index) % myArray.length];
  }

  public void add(long value) {
    if (mySize == myArray.length) {
      long[] a = new long[myArray.length * 2];
      for (int i = 0; i < mySize; i++) a[i] = get(i);
      myArray = a;
      myHead = 0;
    }
    myArray[(myHead + mySize) % myArray.length] = value;
    mySize++;
  }

  /** Removes and returns the front value. */
  public long removeFirst() {
    if (mySize == 0) throw new NoSuchElementException();
    long v = myArray[myHead];
    myHead = (myHead + 1) % myArray.length;
    mySize--;
    return v;
  }
}
