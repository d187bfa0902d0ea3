package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongList;

import java.util.HashMap;

/**
 * Index of a list of longs: finds the position of a value in constant time. With repeated values, the last position wins.
 */
public class LongListHashIndex {
  private final HashMap<Long, Integer> myMap = new HashMap<Long, Integer>();

  public LongListHashIndex(LongList list) {
    int size = list.size();
    for (int i = 0; i < size; i++) {
      myMap.put(list.get(i), i);
    }
  }

  /**
   * @return the position of the value in the list, or -1 if it is not there
   */
  public int indexOf(long value) {
    Integer p = myMap.get(value);
    return (p == null) ? -1 : p;
  }

  public int size() {
    return myMap.size();
  }
}
