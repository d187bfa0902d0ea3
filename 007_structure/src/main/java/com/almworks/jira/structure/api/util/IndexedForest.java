package com.almworks.jira.structure.api.util;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;

/**
 * A forest with row positions and parent positions computed once, for code that looks them up often.
 * The forest must not change while it is indexed.
 */
public class IndexedForest {
  @NotNull
  private final Forest myForest;
  @NotNull
  private final LongListHashIndex myIndex;
  @NotNull
  private final int[] myParents;

  public IndexedForest(@NotNull Forest forest) {
    myForest = forest;
    // Built once; if the forest changes later, the index and the parent positions are stale.
    myIndex = new LongListHashIndex(forest.getRows());
    int size = forest.size();
    myParents = new int[size];
    // lastAtDepth[d] holds the latest row seen at depth d. The row at position i has depth at most
    // i, so size + 1 slots are enough.
    int[] lastAtDepth = new int[size + 1];
    for (int i = 0; i < size; i++) {
      int depth = forest.getDepth(i);
      // Rows are in depth-first order, so the parent is the last row seen one level up. Depths
      // 0,1,1,0,1 give parents -1,0,0,-1,3.
      myParents[i] = depth == 0 ? -1 : lastAtDepth[depth - 1];
      lastAtDepth[depth] = i;
    }
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  public int size() {
    return myParents.length;
  }

  @NotNull
  public LongList rows() {
    return myForest.getRows();
  }

  /** The rows at the given positions, in the order of the positions. */
  public LongIterator rows(IntIterator indices) {
    // Collected into an array first, in the order the positions come.
    LongArray rows = new LongArray();
    while (indices.hasNext()) rows.add(row(indices.nextValue()));
    return rows.iterator();
  }

  public long row(int index) {
    return myForest.getRow(index);
  }

  public int depth(int index) {
    return myForest.getDepth(index);
  }

  /** Position of the row's parent, or -1 for a root. */
  public int parent(int index) {
    // The position must be in range, so -1 cannot be passed here.
    return myParents[index];
  }

  /** Position after the last row of the subtree at the position. */
  public int subtreeEnd(int index) {
    return myForest.getSubtreeEnd(index);
  }

  /** Position of the root of the tree the row at the position is in. */
  public int root(int index) {
    int root = index;
    while (root >= 0 && parent(root) >= 0) root = parent(root);
    return root;
  }

  /** Positions of the children of the row at the position (-1: the roots). */
  @NotNull
  public IntIterator children(int index) {
    return myForest.getChildrenIndicesIterator(index);
  }

  /** The children of the row at the position (-1: the roots). */
  @NotNull
  public LongList childrenRows(int index) {
    LongArray r = new LongArray();
    for (IntIterator it = children(index); it.hasNext(); ) r.add(row(it.nextValue()));
    return r;
  }

  /** Position of the row, or -1 if the forest does not have it. */
  public int indexOf(long row) {
    return myIndex.indexOf(row);
  }

  @Override
  public String toString() {
    return "indexed " + myForest;
  }
}
