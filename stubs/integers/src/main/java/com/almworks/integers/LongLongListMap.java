// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/**
 * Pairs (key, value) kept as two lists sorted by key, then value; a key may have several values, a pair is held once.
 */
public class LongLongListMap {
  private final LongArray myKeys = new LongArray();
  private final LongArray myValues = new LongArray();

  // index of the pair, or -(insertion point) - 1
  private int find(long key, long value) {
    int lo = 0, hi = myKeys.size() - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int c = myKeys.get(mid) != key ? Long.compare(myKeys.get(mid), key) : Long.compare(myValues.get(mid), value);
      if (c < 0) lo = mid + 1;
      else if (c > 0) hi = mid - 1;
      else return mid;
    }
    return -lo - 1;
  }

  /** Adds the pair; false if it was there. */
  public boolean put(long key, long value) {
    int i = find(key, value);
    if (i >= 0) return false;
    myKeys.insert(-i - 1, key);
    myValues.insert(-i - 1, value);
    return true;
  }

  /** Removes the pair; false if it was not there. */
  public boolean remove(long key, long value) {
    int i = find(key, value);
    if (i < 0) return false;
    myKeys.removeAt(i);
    myValues.removeAt(i);
    return true;
  }

  /** The values of all pairs, in key order; a view valid until the map changes. */
  public LongList valuesAsList() {
    return myValues;
  }

  public int size() {
    return myKeys.size();
  }
}
