// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.almworks.integers.*;
import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.LongIntCursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A map from long keys to int values, kept in HPPC's LongIntOpenHashMap; get() answers 0 for a missing key. */
public class LongIntHppcOpenHashMap implements WritableLongIntMap {
  private final LongIntOpenHashMap myMap;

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
    return myMap.containsKey(key);
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public int lget() {
    return myMap.lget();
  }

  @Override
  public int put(long key, int value) {
    return myMap.put(key, value);
  }

  /** Puts each key with the next value of values, while both last. */
  public void putAllKeys(LongIterable keys, IntIterable values) {
    IntIterator vi = values.iterator();
    for (LongIterator ki : keys) {
      if (!vi.hasNext()) break;
      put(ki.value(), vi.nextValue());
    }
  }

  @Override
  public void putAll(LongIntIterable entries) {
    for (LongIntIterator it : entries) put(it.left(), it.right());
  }

  @Override
  public boolean putIfAbsent(long key, int value) {
    return myMap.putIfAbsent(key, value);
  }

  @Override
  public int remove(long key) {
    return myMap.remove(key);
  }

  @Override
  public void clear() {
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
