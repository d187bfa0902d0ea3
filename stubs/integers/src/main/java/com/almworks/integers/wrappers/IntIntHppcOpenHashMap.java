// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.wrappers;

import com.carrotsearch.hppc.IntIntOpenHashMap;

/** A map from int keys to int values, kept in HPPC's IntIntOpenHashMap; get() answers 0 for a missing key. */
public class IntIntHppcOpenHashMap {
  private final IntIntOpenHashMap myMap = new IntIntOpenHashMap();

  public int get(int key) {
    return myMap.get(key);
  }

  /** Whether the key is there; the value found is then read with {@link #lget()}. */
  public boolean containsKey(int key) {
    return myMap.containsKey(key);
  }

  /** The value of the key that the last {@link #containsKey} call found. */
  public int lget() {
    return myMap.lget();
  }

  /** Returns the value the key had before, 0 if none. */
  public int put(int key, int value) {
    return myMap.put(key, value);
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
