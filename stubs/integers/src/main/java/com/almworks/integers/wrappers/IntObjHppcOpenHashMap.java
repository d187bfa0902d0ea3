// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.almworks.integers.*;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A map from int keys to values, kept in HPPC's IntObjectOpenHashMap. */
public class IntObjHppcOpenHashMap<T> implements WritableIntObjMap<T> {
  private final IntObjectOpenHashMap<T> myMap = new IntObjectOpenHashMap<>();

  @Override
  public T get(int key) {
    return myMap.get(key);
  }

  /** Whether the key is there; the value found is then read with {@link #lget()}. */
  @Override
  public boolean containsKey(int key) {
    return myMap.containsKey(key);
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public T lget() {
    return myMap.lget();
  }

  @Override
  public T put(int key, T value) {
    return myMap.put(key, value);
  }

  @Override
  public void putAll(IntObjMap<? extends T> entries) {
    for (IntObjIterator<? extends T> it : entries) put(it.left(), it.right());
  }

  @Override
  public T remove(int key) {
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
  public IntSet keySet() {
    return IntOpenHashSet.createFrom(myMap.keys().toArray());
  }

  @Override
  public IntIterator keysIterator() {
    IntObjIterator<T> it = iterator();
    return new IntFindingIterator() {
      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        myNext = it.next().left();
        return true;
      }
    };
  }

  @Override
  public java.util.List<T> values() {
    java.util.List<T> r = new java.util.ArrayList<>(size());
    for (IntObjIterator<T> it : this) r.add(it.right());
    return r;
  }

  @Override
  public IntObjIterator<T> iterator() {
    Iterator<IntObjectCursor<T>> it = myMap.iterator();
    return new IntObjIterator<T>() {
      private IntObjectCursor<T> myCursor;

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public IntObjIterator<T> next() {
        myCursor = it.next();
        return this;
      }

      @Override
      public int left() {
        if (myCursor == null) throw new NoSuchElementException();
        return myCursor.key;
      }

      @Override
      public T right() {
        if (myCursor == null) throw new NoSuchElementException();
        return myCursor.value;
      }
    };
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
