package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongList;

import java.util.HashMap;
import java.util.Map;

/**
 * Hash-based index of the positions of values in a LongList.
 */
public class LongListHashIndex {
  /**
   * For repeated values the last position wins, since later puts overwrite earlier ones.
   */
  private final HashMap<Long, Integer> myMap = new HashMap<Long, Integer>();

  public LongListHashIndex(LongList list) {
    int size = list.size();
    for (int i = 0; i < size; i++) {
      // Values are boxed into Long keys, and a lookup then takes constant time on average.
      myMap.put(list.get(i), i);
    }
  }

  /**
   * The entries are copied, so later changes to the given map do not reach the index.
   */
  public LongListHashIndex(java.util.Map<Long, Integer> map) {
    for (Map.Entry<Long, Integer> e : map.entrySet()) {
      Long key = e.getKey();
      Integer value = e.getValue();
      // Null keys, null positions and negative positions are dropped so indexOf never returns a
      // value below -1.
      if (key != null && value != null && value >= 0) {
        myMap.put(key, value);
      }
    }
  }

  public int indexOf(long value) {
    Integer p = myMap.get(value);
    // -1 signals a value that is not in the list.
    return (p == null) ? -1 : p;
  }

  public int size() {
    // This counts distinct values, so it can be less than the list size. For example, [7, 7, 8]
    // gives size 2 and indexOf(7) == 1.
    return myMap.size();
  }
}
