/*
 * Keeps long-to-long pairs in a primitive int map when both key and value fit into int, and
 * otherwise in a long map that is created on first need. Reads check the int map before the long
 * map, and iteration yields the int-map entries first.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongLongFindingIterator;
import com.almworks.integers.LongLongIterator;
import com.almworks.structure.commons.util.CommonUtil;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.carrotsearch.hppc.cursors.LongLongCursor;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * Maps longs to longs, but only hold in memory longs that fit into integers.
 * Larger longs are stored in another map.
 */
public class IntBackedLongLongMap {
  /**
   * Map for short values
   */
  private final IntIntOpenHashMap myIntMap;

  /**
   * Null, if not needed
   */
  private LongLongOpenHashMap myLongMap;

  public IntBackedLongLongMap() {
    myIntMap = new IntIntOpenHashMap();
  }

  public IntBackedLongLongMap(IntBackedLongLongMap copyFrom) {
    myIntMap = new IntIntOpenHashMap(copyFrom.myIntMap);
    if (copyFrom.myLongMap != null)
      myLongMap = new LongLongOpenHashMap(copyFrom.myLongMap);
  }

  public void put(long key, long value) {
    // Both halves must fit, so key 5 with value 3_000_000_000 goes to the long map under key 5.
    if (CommonUtil.fitsIntoInt(key) && CommonUtil.fitsIntoInt(value))
      myIntMap.put((int) key, (int) value);
    else {
      if (myLongMap == null)
        myLongMap = new LongLongOpenHashMap();
      myLongMap.put(key, value);
    }
  }

  /**
   * Absent keys read as 0, so a stored 0 and a missing key look the same.
   */
  public long get(long key) {
    return getOrDefault(key, 0);
  }

  public long getOrDefault(long key, long defaultValue) {
    // lget returns the value found by the immediately preceding containsKey, so the two calls must
    // stay adjacent.
    if (CommonUtil.fitsIntoInt((key)) && myIntMap.containsKey((int) key))
      return myIntMap.lget();
    if (myLongMap != null && myLongMap.containsKey(key))
      return myLongMap.lget();
    return defaultValue;
  }

  /**
   * The key is removed from both maps because put may have placed it in either.
   */
  public void remove(long key) {
    if (CommonUtil.fitsIntoInt(key))
      myIntMap.remove((int) key);
    if (myLongMap != null)
      myLongMap.remove(key);
  }

  public void clear() {
    myIntMap.clear();
    // Dropping the long map means it is created again only when a later put needs it.
    myLongMap = null;
  }

  public LongLongIterator iterator() {
    Iterator<IntIntCursor> intIterator = myIntMap.iterator();
    // Both iterators are taken now, and the long one is null when no large pair has been stored
    // yet.
    Iterator<LongLongCursor> longIterator = myLongMap == null ? null : myLongMap.iterator();
    return new LongLongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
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
