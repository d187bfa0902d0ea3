// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A map from long keys to int values, read-only through this interface; get() answers 0 for a missing key. */
public interface LongIntMap extends LongIntIterable {
  int get(long key);

  boolean containsKey(long key);

  int size();

  boolean isEmpty();

  /** The keys in a new set. */
  default LongSet keySet() {
    LongOpenHashSet keys = LongOpenHashSet.createForAdd(size());
    for (LongIntIterator it : this) keys.add(it.left());
    return keys;
  }
}
