package com.almworks.jira.structure.api2g.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

/**
 * A forest kept in two parallel lists, rows and depths.
 */
public class ArrayForest implements Forest {
  private final LongList myRows;
  private final IntList myDepths;

  public ArrayForest(LongArray rows, IntArray depths, boolean reuseLists) {
    // With reuseLists the caller's arrays are shared, so later changes to them change this forest.
    myRows = reuseLists ? rows : new LongArray(rows);
    myDepths = reuseLists ? depths : new IntArray(depths);
  }

  public int size() {
    return myRows.size();
  }

  public long getRow(int index) {
    return myRows.get(index);
  }

  public int getDepth(int index) {
    return myDepths.get(index);
  }

  /**
   * Depths [0,1,2,1,0]: index 0 gives 4, index 1 gives 3, and leaf index 2 gives 3. The last index
   * gives size.
   */
  public int getSubtreeEnd(int index) {
    int depth = myDepths.get(index);
    int size = myDepths.size();
    int i = index + 1;
    // Stops at the first row that is no deeper than the start row.
    while (i < size && myDepths.get(i) > depth)
      i++;
    return i;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < size(); i++) {
      if (i > 0) sb.append(' ');
      sb.append(getRow(i)).append(':').append(getDepth(i));
    }
    return sb.toString();
  }
}
