/*
 * Maps each long key to a fixed-width tuple of n ints kept as one row of an IntParallelList.
 * myIndices holds each key's row number. put overwrites an existing row in place or appends a new
 * row. get copies the row into the caller's array and returns false for an unknown key.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntParallelList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;

public class LongNIntsMap {
  private final int myN;
  private final IntParallelList myStorage;
  private final LongIntHppcOpenHashMap myIndices = new LongIntHppcOpenHashMap();

  public LongNIntsMap(int n) {
    myN = n;
    myStorage = new IntParallelList(new IntArray(), n);
  }

  public boolean get(long key, int[] result) {
    // The caller supplies the buffer and it must be exactly n long; it is left untouched when the
    // key is missing.
    assert result.length == myN;
    if(myIndices.containsKey(key)) {
      myStorage.get(myIndices.lget(), result);
      return true;
    } else {
      return false;
    }
  }

  public void put(long key, int... value) {
    assert value.length == myN : value.length + " " + myN;
    if(myIndices.containsKey(key)) {
      int idx = myIndices.lget();
      for(int i = 0; i < myN; i++) {
        myStorage.set(idx, i, value[i]);
      }
    } else {
      // New rows are always appended, so the row numbers already stored in myIndices stay valid.
      int idx = myStorage.size();
      myStorage.insert(idx, value);
      myIndices.put(key, idx);
    }
  }
}
