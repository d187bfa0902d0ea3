// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.almworks.integers.*;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;

import java.util.Iterator;

/** A map from long keys to long values, kept in HPPC's LongLongOpenHashMap; get() answers 0 for a missing key. */
public class LongLongHppcOpenHashMap implements WritableLongLongMap {
  private final LongLongOpenHashMap myMap;

  public LongLongHppcOpenHashMap() {
    myMap = new LongLongOpenHashMap();
  }

  public LongLongHppcOpenHashMap(int initialCapacity) {
    myMap = new LongLongOpenHashMap(initialCapacity);
  }

  /** A map that takes count entries without growing. */
  public static LongLongHppcOpenHashMap createForAdd(int count) {
    return new LongLongHppcOpenHashMap(count);
  }

  @Override
  public long get(long key) {
    return myMap.get(key);
  }

  /** Whether the key is there; the value found is then read with {@link #lget()}. */
  @Override
  public boolean containsKey(long key) {
    return myMap.containsKey(key);
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public long lget() {
    return myMap.lget();
  }

  @Override
  public long put(long key, long value) {
    return myMap.put(key, value);
  }

  @Override
  public void add(long key, long value) {
    put(key, value);
  }

  /** Puts the value only if the key is absent; true if it was put. */
  public boolean putIfAbsent(long key, long value) {
    return myMap.putIfAbsent(key, value);
  }

  /** Adds increment to the key's value (taking 0 for an absent key); returns the new value. */
  public long addTo(long key, long increment) {
    return myMap.addTo(key, increment);
  }

  @Override
  public long remove(long key) {
    return myMap.remove(key);
  }

  @Override
  public void putAll(LongLongIterable entries) {
    for (LongLongIterator it : entries) put(it.left(), it.right());
  }

  @Override
  public void removeAll(LongIterable keys) {
    for (LongIterator it : keys) remove(it.value());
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
  public LongSet keySet() {
    return LongOpenHashSet.createFrom(myMap.keys().toArray());
  }

  @Override
  public LongIterator keysIterator() {
    LongLongIterator it = iterator();
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().left();
        return true;
      }
    };
  }

  @Override
  public LongIterator valuesIterator() {
    LongLongIterator it = iterator();
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().right();
        return true;
      }
    };
  }

  @Override
  public LongLongIterator iterator() {
    Iterator<LongLongCursor> it = myMap.iterator();
    return new LongLongFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        LongLongCursor c = it.next();
        myNextLeft = c.key;
        myNextRight = c.value;
        return true;
      }
    };
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
