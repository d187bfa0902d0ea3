// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Arrays;
import java.util.NoSuchElementException;

/** A hash set of longs with separate chaining: buckets hold the head of a chain of entries linked through myNext. */
public class LongChainHashSet extends AbstractWritableLongSet {
  private int[] myHeads; // bucket -> entry index + 1, 0 for none
  private long[] myKeys;
  private int[] myNext; // entry -> next entry index + 1 in the chain; free entries chain through it too
  private int myCount; // entries used so far (including freed ones)
  private int myFree; // first freed entry + 1
  private int mySize;

  public LongChainHashSet() {
    this(16);
  }

  public LongChainHashSet(int capacity) {
    int n = IntegersUtils.nextHighestPowerOfTwo(Math.max(capacity, 4));
    myHeads = new int[n];
    myKeys = new long[n];
    myNext = new int[n];
  }

  public static LongChainHashSet createFrom(LongIterable values) {
    LongChainHashSet set = new LongChainHashSet(values instanceof LongSizedIterable ? ((LongSizedIterable) values).size() : 16);
    set.addAll(values);
    return set;
  }

  private int bucket(long value) {
    return IntegersUtils.hash(Long.hashCode(value)) & (myHeads.length - 1);
  }

  @Override
  public boolean contains(long value) {
    for (int e = myHeads[bucket(value)]; e != 0; e = myNext[e - 1]) if (myKeys[e - 1] == value) return true;
    return false;
  }

  @Override
  public boolean include(long value) {
    if (contains(value)) return false;
    if (mySize >= myHeads.length) grow();
    int e;
    if (myFree != 0) {
      e = myFree;
      myFree = myNext[e - 1];
    } else {
      e = ++myCount;
    }
    int b = bucket(value);
    myKeys[e - 1] = value;
    myNext[e - 1] = myHeads[b];
    myHeads[b] = e;
    mySize++;
    return true;
  }

  @Override
  public boolean exclude(long value) {
    int b = bucket(value);
    for (int prev = 0, e = myHeads[b]; e != 0; prev = e, e = myNext[e - 1]) {
      if (myKeys[e - 1] != value) continue;
      if (prev == 0) myHeads[b] = myNext[e - 1];
      else myNext[prev - 1] = myNext[e - 1];
      myNext[e - 1] = myFree;
      myFree = e;
      mySize--;
      return true;
    }
    return false;
  }

  private void grow() {
    long[] values = toNativeArray();
    int n = myHeads.length * 2;
    myHeads = new int[n];
    myKeys = new long[n];
    myNext = new int[n];
    myCount = myFree = mySize = 0;
    for (long v : values) include(v);
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public void clear() {
    Arrays.fill(myHeads, 0);
    myCount = myFree = mySize = 0;
  }

  @Override
  public LongIterator iterator() {
    return new AbstractLongIterator() {
      private int myBucket = -1;
      private int myEntry; // current entry + 1, 0 before the first
      private int myPeekBucket;
      private int myPeekEntry = -1; // entry after the current one + 1, 0 at the end, -1 not looked up yet

      private void peek() {
        if (myPeekEntry >= 0) return;
        if (myEntry != 0 && myNext[myEntry - 1] != 0) {
          myPeekBucket = myBucket;
          myPeekEntry = myNext[myEntry - 1];
          return;
        }
        for (int b = myBucket + 1; b < myHeads.length; b++) {
          if (myHeads[b] != 0) {
            myPeekBucket = b;
            myPeekEntry = myHeads[b];
            return;
          }
        }
        myPeekEntry = 0;
      }

      @Override
      public boolean hasNext() {
        peek();
        return myPeekEntry != 0;
      }

      @Override
      public LongIterator next() {
        if (!hasNext()) throw new NoSuchElementException();
        myBucket = myPeekBucket;
        myEntry = myPeekEntry;
        myPeekEntry = -1;
        return this;
      }

      @Override
      public boolean hasValue() {
        return myEntry != 0;
      }

      @Override
      public long value() {
        if (myEntry == 0) throw new NoSuchElementException();
        return myKeys[myEntry - 1];
      }
    };
  }
}
