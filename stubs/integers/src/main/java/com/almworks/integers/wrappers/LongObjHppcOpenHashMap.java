// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.almworks.integers.*;
import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;

import java.util.Iterator;

/** A map from long keys to values, kept in HPPC's open-hash LongObjectOpenHashMap. */
public class LongObjHppcOpenHashMap<T> extends AbstractWritableLongObjMap<T> {
  private final LongObjectOpenHashMap<T> myMap;
  private int myLastIndex = -1;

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

  @Override
  public T get(long key) {
    return myMap.get(key);
  }

  /** Whether the key is there; the value found is then read with {@link #lget()}. */
  @Override
  public boolean containsKey(long key) {
    myLastIndex = myMap.containsKey(key) ? myMap.lslot() : -1;
    return myLastIndex >= 0;
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public T lget() {
    if (myLastIndex < 0) throw new IllegalStateException("lget() without a successful containsKey()");
    return myMap.lget();
  }

  @Override
  public T put(long key, T value) {
    myLastIndex = -1;
    return myMap.put(key, value);
  }

  @Override
  public T remove(long key) {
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
