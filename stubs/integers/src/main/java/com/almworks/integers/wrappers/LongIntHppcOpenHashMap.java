// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.almworks.integers.*;
import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.LongIntCursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A map from long keys to int values, kept in HPPC's open-hash LongIntOpenHashMap; get() answers 0 for a missing key. */
public class LongIntHppcOpenHashMap implements WritableLongIntMap {
  private final LongIntOpenHashMap myMap;
  private int myLastIndex = -1;

  public LongIntHppcOpenHashMap() {
    myMap = new LongIntOpenHashMap();
  }

  public LongIntHppcOpenHashMap(int initialCapacity) {
    myMap = new LongIntOpenHashMap(initialCapacity);
  }

  /** A map that takes count entries without growing. */
  public static LongIntHppcOpenHashMap createForAdd(int count) {
    return new LongIntHppcOpenHashMap(count);
  }

  @Override
  public int get(long key) {
    return myMap.get(key);
  }

  /** Whether the key is there; the value found is then read with {@link #lget()}. */
  @Override
  public boolean containsKey(long key) {
    myLastIndex = myMap.containsKey(key) ? myMap.lslot() : -1;
    return myLastIndex >= 0;
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public int lget() {
    if (myLastIndex < 0) throw new IllegalStateException("lget() without a successful containsKey()");
    return myMap.lget();
  }

  @Override
  public int put(long key, int value) {
    myLastIndex = -1;
    return myMap.put(key, value);
  }

  @Override
  public boolean putIfAbsent(long key, int value) {
    myLastIndex = -1;
    return myMap.putIfAbsent(key, value);
  }

  @Override
  public int remove(long key) {
    myLastIndex = -1;
    return myMap.remove(key);
  }

  @Override
  public void clear() {
    myLastIndex = -1;
    myMap.clear();
  }

  @Override
  public int size() {
    return myMap.size();
  }

  @Override
  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  @Override
  public LongIntIterator iterator() {
    Iterator<LongIntCursor> it = myMap.iterator();
    return new LongIntIterator() {
      private LongIntCursor myCursor;

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public LongIntIterator next() {
        myCursor = it.next();
        return this;
      }

      @Override
      public long left() {
        if (myCursor == null) throw new NoSuchElementException();
        return myCursor.key;
      }

      @Override
      public int right() {
        if (myCursor == null) throw new NoSuchElementException();
        return myCursor.value;
      }

      @Override
      public LongIntIterator iterator() {
        return this;
      }
    };
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
