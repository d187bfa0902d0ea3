// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.almworks.integers.*;
import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.util.Iterator;
import java.util.function.LongFunction;

/** A map from long keys to values, kept in HPPC's LongObjectOpenHashMap. */
public class LongObjHppcOpenHashMap<T> extends AbstractWritableLongObjMap<T> {
  private final LongObjectOpenHashMap<T> myMap;

  public LongObjHppcOpenHashMap() {
    myMap = new LongObjectOpenHashMap<>();
  }

  public LongObjHppcOpenHashMap(int initialCapacity) {
    myMap = new LongObjectOpenHashMap<>(initialCapacity);
  }

  /** A map that takes count entries without growing. */
  public static <T> LongObjHppcOpenHashMap<T> createForAdd(int count) {
    return new LongObjHppcOpenHashMap<>(count);
  }

  /** A map of keys[i] to values[i]. */
  public static <T> LongObjHppcOpenHashMap<T> createFrom(long[] keys, T[] values) {
    if (keys.length != values.length) throw new IllegalArgumentException(keys.length + " " + values.length);
    LongObjHppcOpenHashMap<T> map = createForAdd(keys.length);
    for (int i = 0; i < keys.length; i++) map.put(keys[i], values[i]);
    return map;
  }

  /** Puts the pair, as {@link #put}. */
  public void add(long key, T value) {
    put(key, value);
  }

  /** The value of the key; if absent, the function makes one, which is put first. */
  public T computeIfAbsent(long key, LongFunction<? extends T> function) {
    if (containsKey(key)) return lget();
    T value = function.apply(key);
    put(key, value);
    return value;
  }

  /** Puts the value only if the key is absent; true if it was put. */
  public boolean putIfAbsent(long key, T value) {
    return myMap.putIfAbsent(key, value);
  }

  @Override
  public T get(long key) {
    return myMap.get(key);
  }

  /** Whether the key is there; the value found is then read with {@link #lget()}. */
  @Override
  public boolean containsKey(long key) {
    return myMap.containsKey(key);
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public T lget() {
    return myMap.lget();
  }

  /** Replaces the value of the key that the last {@link #containsKey} call found. */
  public void lset(T value) {
    myMap.lset(value);
  }

  @Override
  public T put(long key, T value) {
    return myMap.put(key, value);
  }

  @Override
  public T remove(long key) {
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

  /** The keys, as a new set. */
  public com.almworks.integers.LongSet keySet() {
    com.almworks.integers.LongOpenHashSet keys = new com.almworks.integers.LongOpenHashSet(myMap.size());
    for (com.carrotsearch.hppc.cursors.LongObjectCursor<T> c : myMap) keys.add(c.key);
    return keys;
  }

  @Override
  public LongObjIterator<T> iterator() {
    Iterator<LongObjectCursor<T>> it = myMap.iterator();
    return new AbstractLongObjIteratorWithFlag<T>() {
      private LongObjectCursor<T> myCursor;

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      protected void nextImpl() {
        myCursor = it.next();
      }

      @Override
      protected long leftImpl() {
        return myCursor.key;
      }

      @Override
      protected T rightImpl() {
        return myCursor.value;
      }
    };
  }
}
