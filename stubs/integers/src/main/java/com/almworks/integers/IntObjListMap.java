// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** A map kept as a sorted list of keys and a list of values beside it; iterates in key order. */
public class IntObjListMap<T> implements WritableIntObjMap<T> {
  private final IntArray myKeys = new IntArray();
  private final List<T> myValues = new ArrayList<>();

  /** Puts the pairs keys[i], values[i]. */
  public void putAll(IntList keys, List<? extends T> values) {
    if (keys.size() != values.size()) throw new IllegalArgumentException(keys.size() + " " + values.size());
    for (int i = 0; i < keys.size(); i++) put(keys.get(i), values.get(i));
  }

  @Override
  public void putAll(IntObjMap<? extends T> entries) {
    for (IntObjIterator<? extends T> it : entries) put(it.left(), it.right());
  }

  @Override
  public T get(int key) {
    int i = myKeys.binarySearch(key);
    return i >= 0 ? myValues.get(i) : null;
  }

  @Override
  public boolean containsKey(int key) {
    return myKeys.binarySearch(key) >= 0;
  }

  @Override
  public T put(int key, T value) {
    int i = myKeys.binarySearch(key);
    if (i >= 0) return myValues.set(i, value);
    myKeys.insert(-i - 1, key);
    myValues.add(-i - 1, value);
    return null;
  }

  @Override
  public T remove(int key) {
    int i = myKeys.binarySearch(key);
    if (i < 0) return null;
    myKeys.removeAt(i);
    return myValues.remove(i);
  }

  @Override
  public void clear() {
    myKeys.clear();
    myValues.clear();
  }

  @Override
  public int size() {
    return myKeys.size();
  }

  @Override
  public boolean isEmpty() {
    return myKeys.isEmpty();
  }

  @Override
  public IntSet keySet() {
    return IntOpenHashSet.createFrom(myKeys);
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
    return new IntObjIterator<T>() {
      private int myIndex = -1;

      @Override
      public boolean hasNext() {
        return myIndex + 1 < myKeys.size();
      }

      @Override
      public IntObjIterator<T> next() {
        if (!hasNext()) throw new NoSuchElementException();
        myIndex++;
        return this;
      }

      @Override
      public int left() {
        if (myIndex < 0) throw new NoSuchElementException();
        return myKeys.get(myIndex);
      }

      @Override
      public T right() {
        if (myIndex < 0) throw new NoSuchElementException();
        return myValues.get(myIndex);
      }
    };
  }
}
