// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A map from long keys to long values, read-only through this interface; get() answers 0 for a missing key. */
public interface LongLongMap extends LongLongIterable {
  LongLongMap EMPTY = new LongLongEmptyMap();

  long get(long key);

  boolean containsKey(long key);

  int size();

  boolean isEmpty();

  LongSet keySet();

  LongIterator keysIterator();

  LongIterator valuesIterator();

  /** Whether every one of the keys is in the map. */
  default boolean containsKeys(LongIterable keys) {
    for (LongIterator it : keys) if (!containsKey(it.value())) return false;
    return true;
  }
}
