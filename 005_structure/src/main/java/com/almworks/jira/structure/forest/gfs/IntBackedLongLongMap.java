/*
 * Maps long keys to long values, keeping pairs whose key and value both fit in an int in an
 * int-to-int hash map. All other pairs go to a long-to-long map that is created only on first
 * need. Reads check the int map first, and removal tries each map the key could be in. Iteration
 * walks the int entries before the long ones.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongLongFindingIterator;
import com.almworks.integers.LongLongIterator;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.carrotsearch.hppc.cursors.LongLongCursor;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class IntBackedLongLongMap {
  private final IntIntOpenHashMap myIntMap;
  private LongLongOpenHashMap myLongMap;

  public IntBackedLongLongMap() {
    myIntMap = new IntIntOpenHashMap();
  }

  public IntBackedLongLongMap(IntBackedLongLongMap copyFrom) {
    myIntMap = new IntIntOpenHashMap(copyFrom.myIntMap);
    if (copyFrom.myLongMap != null) {
      myLongMap = new LongLongOpenHashMap(copyFrom.myLongMap);
    }
  }

  public void put(long key, long value) {
    // Both must fit. For example, key 5 with value 3 goes to the int map, but key 5 with value
    // 2^40 goes to the long map.
    if (TypeUtils.fitsIntoInt(key) && TypeUtils.fitsIntoInt(value))
      myIntMap.put((int) key, (int) value);
    else {
      if (myLongMap == null)
        myLongMap = new LongLongOpenHashMap();
      myLongMap.put(key, value);
    }
  }

  public long get(long key) {
    return getOrDefault(key, 0);
  }

  public long getOrDefault(long key, long defaultValue) {
    // containsKey records the slot it found, and lget then reads that slot's value, so the two
    // calls must stay adjacent with no other access to the same map in between.
    if (TypeUtils.fitsIntoInt(key) && myIntMap.containsKey((int) key))
      return myIntMap.lget();
    else if (myLongMap != null && myLongMap.containsKey(key))
      return myLongMap.lget();
    else
      return defaultValue;
  }

  public void remove(long key) {
    // A key outside int range can only be in the long map, so the int map is skipped for it.
    if (TypeUtils.fitsIntoInt(key))
      myIntMap.remove((int) key);
    if (myLongMap != null)
      myLongMap.remove(key);
  }

  public void clear() {
    myIntMap.clear();
    // Dropping the long map lets the next out-of-range put create a fresh one.
    myLongMap = null;
  }

  public LongLongIterator iterator() {
    final Iterator<IntIntCursor> intIterator = myIntMap.iterator();
    // The long map is read when iterator() is called, so a long map created by a later put is not
    // seen by this iterator.
    final Iterator<LongLongCursor> longIterator = myLongMap == null ? null : myLongMap.iterator();
    return new LongLongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        // The int map is drained first; only after it is exhausted are the long map's entries
        // returned.
        if (intIterator.hasNext()) {
          IntIntCursor cursor = intIterator.next();
          myNextLeft = cursor.key;
          myNextRight = cursor.value;
          return true;
        }
        if (longIterator != null && longIterator.hasNext()) {
          LongLongCursor cursor = longIterator.next();
          myNextLeft = cursor.key;
          myNextRight = cursor.value;
          return true;
        }
        return false;
      }
    };
  }
}
