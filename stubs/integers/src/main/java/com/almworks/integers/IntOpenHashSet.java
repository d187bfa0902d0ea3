// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.NoSuchElementException;

/** A hash set of ints with open addressing (linear probing) over a power-of-two table. */
public class IntOpenHashSet extends AbstractWritableIntSet {
  private static final float LOAD_FACTOR = 0.75f;

  private int[] myKeys;
  private boolean[] myUsed;
  private int mySize;
  private int myThreshold;
  private int myMask;
  private int myModCount;

  public IntOpenHashSet() {
    this(16);
  }

  public IntOpenHashSet(int initialCapacity) {
    allocate(IntegersUtils.nextHighestPowerOfTwo(Math.max(4, (int) Math.ceil(initialCapacity / LOAD_FACTOR))));
  }

  /** A set that takes count values without growing. */
  public static IntOpenHashSet createForAdd(int count) {
    return new IntOpenHashSet(count + 1);
  }

  public static IntOpenHashSet createFrom(int... values) {
    IntOpenHashSet set = createForAdd(values.length);
    set.addAll(values);
    return set;
  }

  public static IntOpenHashSet createFrom(IntIterable values) {
    IntOpenHashSet set = values instanceof IntSizedIterable ? createForAdd(((IntSizedIterable) values).size()) : new IntOpenHashSet();
    set.addAll(values);
    return set;
  }

  private void allocate(int capacity) {
    myKeys = new int[capacity];
    myUsed = new boolean[capacity];
    myMask = capacity - 1;
    myThreshold = (int) (capacity * LOAD_FACTOR);
  }

  /** How many values the set takes before its table grows. */
  public int getThreshold() {
    return myThreshold;
  }

  private int slot(int value) {
    int i = IntegersUtils.hash(value) & myMask;
    while (myUsed[i] && myKeys[i] != value) i = (i + 1) & myMask;
    return i;
  }

  @Override
  public boolean contains(int value) {
    return myUsed[slot(value)];
  }

  @Override
  protected boolean include0(int value) {
    int i = slot(value);
    if (myUsed[i]) return false;
    if (mySize + 1 > myThreshold) {
      rehash(myKeys.length * 2);
      i = slot(value);
    }
    myUsed[i] = true;
    myKeys[i] = value;
    mySize++;
    myModCount++;
    return true;
  }

  @Override
  protected boolean exclude0(int value) {
    int i = slot(value);
    if (!myUsed[i]) return false;
    myUsed[i] = false;
    mySize--;
    myModCount++;
    // close the gap: move later entries of the probe run that can no inter be reached
    int j = i;
    while (true) {
      j = (j + 1) & myMask;
      if (!myUsed[j]) break;
      int home = IntegersUtils.hash(myKeys[j]) & myMask;
      if (((j - home) & myMask) >= ((j - i) & myMask)) {
        myKeys[i] = myKeys[j];
        myUsed[i] = true;
        myUsed[j] = false;
        i = j;
      }
    }
    return true;
  }

  private void rehash(int capacity) {
    int[] keys = myKeys;
    boolean[] used = myUsed;
    allocate(capacity);
    for (int k = 0; k < keys.length; k++) {
      if (used[k]) {
        int i = slot(keys[k]);
        myUsed[i] = true;
        myKeys[i] = keys[k];
      }
    }
  }

  @Override
  protected void toNativeArrayImpl(int[] dest, int destPos) {
    for (int k = 0; k < myKeys.length; k++) if (myUsed[k]) dest[destPos++] = myKeys[k];
  }

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public void clear() {
    java.util.Arrays.fill(myUsed, false);
    mySize = 0;
    myModCount++;
  }

  @Override
  public IntIterator iterator() {
    return new AbstractIntIterator() {
      private final int myExpectedModCount = myModCount;
      private int myNext = advance(0);
      private int myCurrent = -1;

      private int advance(int from) {
        while (from < myUsed.length && !myUsed[from]) from++;
        return from;
      }

      @Override
      public boolean hasNext() {
        if (myExpectedModCount != myModCount) throw new java.util.ConcurrentModificationException();
        return myNext < myUsed.length;
      }

      @Override
      public IntIterator next() {
        if (!hasNext()) throw new NoSuchElementException();
        myCurrent = myNext;
        myNext = advance(myNext + 1);
        return this;
      }

      @Override
      public boolean hasValue() {
        return myCurrent >= 0;
      }

      @Override
      public int value() {
        if (myCurrent < 0) throw new NoSuchElementException();
        return myKeys[myCurrent];
      }
    };
  }
}
