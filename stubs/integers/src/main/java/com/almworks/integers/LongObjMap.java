// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Iterator;
import java.util.List;

/** A map from long keys to values, read-only through this interface; get() answers null for a missing key. */
public interface LongObjMap<T> extends LongObjIterable<T> {
  @SuppressWarnings("rawtypes")
  LongObjMap EMPTY = LongObjEmptyMap.INSTANCE;

  T get(long key);

  boolean containsKey(long key);

  /** True if every one of the keys is in the map. */
  default boolean containsKeys(LongList keys) {
    for (int i = 0; i < keys.size(); i++) {
      if (!containsKey(keys.get(i))) return false;
    }
    return true;
  }

  int size();

  boolean isEmpty();

  LongSet keySet();

  LongIterator keysIterator();

  Iterator<T> valuesIterator();

  /** The values in a new list, in iteration order. */
  List<T> values();
}
