/*
 * Keeps, for each long key, a list of distinct long values in insertion order, stored as singly
 * linked chains inside two parallel lists. myValues holds each node's value and myPointers holds
 * the index of that key's next node, or -1 at the chain's end. myMap holds the index of each key's
 * first node. add walks a key's chain to reject a repeated value and links a new node at the tail.
 * get returns a lazy view that walks the chain on demand. clear empties all three structures and
 * bumps a counter so that iterators still open fail on their next step.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;

import java.util.ConcurrentModificationException;

/**
 * NOT THREAD-SAFE
 */
public class LongLongListAddReadMap {
  /**
   * Maps a key to the index of the first node of its chain in myValues and myPointers.
   */
  private final LongIntHppcOpenHashMap myMap = new LongIntHppcOpenHashMap();
  private final WritableLongList myValues = new LongArray();
  /**
   * Parallel to myValues, index for index; each entry is the next node of the same key, or -1 for
   * the last one.
   */
  private final WritableIntList myPointers = new IntArray();

  // a hack to fail during iteration if clear() was called
  private int myClearCount = 0;

  public boolean add(long key, long value) {
    assert myValues.size() == myPointers.size() : myValues + " " + myPointers;

    // The head index is read with lget right after containsKey, so no second lookup is needed.
    if(myMap.containsKey(key)) {
      int idx = myMap.lget();
      int lastIdx = -1;
      // Walks the whole chain, so a repeated value is detected at any position, at a cost linear
      // in the key's value count.
      while(idx >= 0) {
        if(myValues.get(idx) == value)
          // value already exists
          return false;
        lastIdx = idx;
        idx = myPointers.get(idx);
      }

      // The new node will land at index myPointers.size(), which the two add calls below fill in;
      // for example a chain 0 -> 2 with three nodes stored links node 2 to index 3.
      myPointers.set(lastIdx, myPointers.size());
    } else {
      myMap.put(key, myPointers.size());
    }

    // Values and pointers grow together, which keeps the size equality asserted at the top of add.
    myValues.add(value);
    myPointers.add(-1);
    return true;
  }

  /**
   * @throws ConcurrentModificationException if {@link LongLongListAddReadMap#clear()} is called while iterating
   */
  public LongIterable get(long key) {
    return new LongIterable() {
      @Override
      public LongIterator iterator() {
        return new LongFindingIterator() {
          // Snapshot of the clear counter; a later clear() makes the two differ.
          private final int myClearCountAtStart = myClearCount;
          // The head is resolved when iterator() is called, so values added afterwards to the same
          // chain are still seen as the walk reaches them.
          private int myIndex = myMap.containsKey(key) ? myMap.lget() : -1;

          @Override
          protected boolean findNext() throws ConcurrentModificationException {
            if(myClearCountAtStart != myClearCount)
              throw new ConcurrentModificationException("collection was cleared during iteration");

            // A negative index means the chain is finished or the key had no values.
            if(myIndex < 0) return false;
            myNext = myValues.get(myIndex);
            myIndex = myPointers.get(myIndex);
            return true;
          }
        };
      }
    };
  }

  public void clear() {
    // Bumped before the data is dropped so that any live iterator throws instead of reading
    // indices that no longer exist.
    myClearCount++;
    myMap.clear();
    myValues.clear();
    myPointers.clear();
  }
}
