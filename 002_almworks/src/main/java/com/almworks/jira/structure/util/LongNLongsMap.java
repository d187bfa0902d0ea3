/*
 * Maps each long key to a fixed-width tuple of n longs stored as one row of a LongParallelList,
 * with myIndices holding each key's row number. put overwrites a known key's row in place or
 * appends a new row. Lookups either copy a whole row into a caller's buffer or read a single
 * column. remove only drops the key from myIndices. Iteration walks myIndices and fills one shared
 * buffer per entry, so only keys still in myIndices are visited.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractLongObjIteratorWithFlag;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIntIterator;
import com.almworks.integers.LongObjIterable;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

public class LongNLongsMap implements LongObjIterable<long[]> {
  private final int myN;
  private final LongParallelList myStorage;
  private final LongIntHppcOpenHashMap myIndices = new LongIntHppcOpenHashMap();

  public LongNLongsMap(int n) {
    myN = n;
    myStorage = new LongParallelList(new LongArray(), n);
  }

  /**
   * @return true if found
   */
  public boolean get(long key, long[] result) {
    assert result.length == myN;
    if (myIndices.containsKey(key)) {
      myStorage.get(myIndices.lget(), result);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the value of the key at the given index.
   * @param idx from 0 to n - 1
   * 
   * @throws NoSuchElementException if key is not present
   */
  public long get(long key, int idx) {
    if(myIndices.containsKey(key)) {
      // idx selects the column within the key's row; for n = 3 valid columns are 0, 1 and 2.
      return myStorage.get(myIndices.lget(), idx);
    } else {
      throw new NoSuchElementException();
    }
  }

  public void put(long key, long... value) {
    assert value.length == myN : value.length + " " + myN;
    if(myIndices.containsKey(key)) {
      int idx = myIndices.lget();
      for (int i = 0; i < myN; i++) {
        myStorage.set(idx, i, value[i]);
      }
    } else {
      // Appending keeps every row number already held in myIndices valid.
      int idx = myStorage.size();
      myStorage.insert(idx, value);
      myIndices.put(key, idx);
    }
  }

  /**
   * Only the key-to-row entry goes; the row stays in myStorage, so putting the same key again
   * appends a fresh row rather than reusing it.
   */
  public void remove(long key) {
    myIndices.remove(key);
  }

  @Override
  @NotNull
  public LongObjIterator<long[]> iterator() {
    return new AbstractLongObjIteratorWithFlag<long[]>() {
      // One buffer is reused for every entry, so a caller that keeps a value past the next step
      // must copy it.
      final long[] valueHolder = new long[myN];
      final LongIntIterator it = myIndices.iterator();

      @Override
      protected long leftImpl() {
        return it.left();
      }

      @Override
      protected long[] rightImpl() {
        return valueHolder;
      }

      @Override
      protected void nextImpl() throws NoSuchElementException {
        // Advances over the index map and then loads the row for that entry's stored row number
        // into the shared buffer.
        it.next();
        myStorage.get(it.right(), valueHolder);
      }

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }
    };
  }
}
