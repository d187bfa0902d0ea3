// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.ArrayList;
import java.util.List;

/** A map kept as a sorted list of keys and a list of values beside it; iterates in key order. */
public class LongObjListMap<T> extends AbstractWritableLongObjMap<T> {
  private final LongArray myKeys = new LongArray();
  private final List<T> myValues = new ArrayList<>();

  /** Puts the pairs keys[i], values[i]. */
  public void putAll(LongList keys, List<? extends T> values) {
    if (keys.size() != values.size()) throw new IllegalArgumentException(keys.size() + " " + values.size());
    for (int i = 0; i < keys.size(); i++) put(keys.get(i), values.get(i));
  }

  @Override
  public T get(long key) {
    int i = myKeys.binarySearch(key);
    return i >= 0 ? myValues.get(i) : null;
  }

  @Override
  public boolean containsKey(long key) {
    return myKeys.binarySearch(key) >= 0;
  }

  @Override
  public T put(long key, T value) {
    int i = myKeys.binarySearch(key);
    if (i >= 0) return myValues.set(i, value);
    myKeys.insert(-i - 1, key);
    myValues.add(-i - 1, value);
    return null;
  }

  @Override
  public T remove(long key) {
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
  public LongObjIterator<T> iterator() {
    return new AbstractLongObjIteratorWithFlag<T>() {
      private int myIndex = -1;

      @Override
      public boolean hasNext() {
        return myIndex + 1 < myKeys.size();
      }

      @Override
      protected void nextImpl() {
        myIndex++;
      }

      @Override
      protected long leftImpl() {
        return myKeys.get(myIndex);
      }

      @Override
      protected T rightImpl() {
        return myValues.get(myIndex);
      }
    };
  }
}
