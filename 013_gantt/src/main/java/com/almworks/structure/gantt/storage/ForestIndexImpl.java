/*
 * Answers row and index lookups for a forest by pairing it with a row-to-index map supplied by the
 * caller; that map must match the forest's current order.
 */
package com.almworks.structure.gantt.storage;

import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.raw.Forest;

public class ForestIndexImpl implements ForestIndex {
  private final LongIntHppcOpenHashMap myIndex;
  private final Forest myForest;

  public ForestIndexImpl(LongIntHppcOpenHashMap index, Forest forest) {
    myIndex = index;
    myForest = forest;
  }

  @Override
  public long getRow(int index) {
    // Index -1, which getParentIndex returns for an empty forest, maps to row 0 without touching
    // the forest.
    return index == -1 ? 0L : myForest.getRow(index);
  }

  @Override
  public int getIndex(long row) {
    return myIndex.get(row);
  }

  @Override
  public int getParentIndex(int index) {
    return myForest.isEmpty() ? -1 : myForest.getParentIndex(index);
  }
}
