package com.almworks.jira.structure.api.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;

/**
 * A forest with the parent of each row worked out once, so that parents are found by index in constant time.
 * The forest must not change while it is indexed.
 */
public class IndexedForest {
  private final Forest myForest;
  private final IntArray myParents;

  public IndexedForest(@NotNull Forest forest) {
    myForest = forest;
    int size = forest.size();
    myParents = new IntArray(size);
    // path[d] is the index of the last row seen at depth d
    IntArray path = new IntArray();
    for (int i = 0; i < size; i++) {
      int depth = forest.getDepth(i);
      myParents.add(depth == 0 ? -1 : path.get(depth - 1));
      if (path.size() > depth)
        path.set(depth, i);
      else
        path.add(i);
    }
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  public int size() {
    return myForest.size();
  }

  public long row(int index) {
    return myForest.getRow(index);
  }

  public int depth(int index) {
    return myForest.getDepth(index);
  }

  /**
   * @return the index of the parent of the row at the index, or -1 for a top-level row
   */
  public int parent(int index) {
    return myParents.get(index);
  }

  public int subtreeEnd(int index) {
    return myForest.getSubtreeEnd(index);
  }

  @NotNull
  public LongList rows() {
    return myForest.getRows();
  }
}
