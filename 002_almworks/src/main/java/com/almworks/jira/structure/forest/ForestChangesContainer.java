/*
 * Keeps a bounded history of forest changes, alongside the weight of each change and a running
 * total of those weights. updateLatestAddDiff appends new changes, then drops the oldest until the
 * total fits the limit. The limit is 10000 for forests of up to 1000 rows, and the forest's row
 * count for larger forests. An Add weighs 2 plus the size of its added forest, a Remove weighs its
 * row count, a Move weighs 2 plus its moved rows, a Reorder weighs 1 plus its children, and any
 * other change weighs 0.
 */
package com.almworks.jira.structure.forest;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class ForestChangesContainer {
  public static final int LITTLE_FOREST_SIZE = 1000;
  public static final int LITTLE_FOREST_CHANGES_MAX_SIZE = 10000;

  private final ArrayList<ForestChange> myChangesList;
  /**
   * Entry i holds the weight of change i, so this list must stay the same length as myChangesList.
   */
  private final IntArray mySizes;
  private int myChangesTotalSize;

  public ForestChangesContainer() {
    this(0);
  }

  public ForestChangesContainer(int size) {
    myChangesList = new ArrayList<>(size);
    mySizes = new IntArray();
    myChangesTotalSize = 0;
  }

  public int size() {
    assert mySizes.size() == myChangesList.size();
    return myChangesList.size();
  }

  public List<ForestChange> getLastChanges(int from) {
    // defensive copying
    return ImmutableList.copyOf(myChangesList.subList(myChangesList.size() - from, myChangesList.size()));
  }

  // drops the oldest changes once their total size exceeds the limit for this forest
  public void updateLatestAddDiff(Forest forest, List<ForestChange> changes) {
    addChanges(changes);
    int changesMaxSize;
    if (forest.size() <= LITTLE_FOREST_SIZE)
      changesMaxSize = LITTLE_FOREST_CHANGES_MAX_SIZE;
    else
      changesMaxSize = size(forest);
    int n = changesCountToRemove(changesMaxSize);
    if (n > 0)
      removeFirst(n);
  }

  private int changesCountToRemove(int changesMaxSize) {
    // Counts from the oldest change. Example: total 12, limit 10 and weights [3,4,5] give
    // sizeToRemove 2, then 2-3=-1, so n=1.
    int sizeToRemove = myChangesTotalSize - changesMaxSize;
    int n = 0;
    while (sizeToRemove > 0 && !myChangesList.isEmpty()) {
      sizeToRemove -= mySizes.get(n);
      n++;
    }
    return n;
  }

  private void addChanges(List<ForestChange> changes) {
    myChangesList.addAll(changes);
    for (ForestChange change : changes) {
      int changeSize = size(change);
      myChangesTotalSize += changeSize;
      mySizes.add(changeSize);
    }
  }

  /**
   * Subtracts the weights of the first n changes before removing them, so the running total stays
   * in step with the list.
   */
  public void removeFirst(int n) {
    List<ForestChange> changesToRemove = myChangesList.subList(0, n);
    changesToRemove.clear();
    for (int i = 0; i < n; i++) {
      myChangesTotalSize -= mySizes.get(i);
    }
    mySizes.removeRange(0, n);
  }

  public void clear() {
    myChangesTotalSize = 0;
    myChangesList.clear();
    mySizes.clear();
  }

  private static int size(ForestChange change) {
    int res;
    if (change instanceof ForestChange.Add)
      res = 2 + size(((ForestChange.Add) change).getAddedForest());
    else if (change instanceof ForestChange.Remove)
      res = size(((ForestChange.Remove) change).getRemovedRows());
    else if (change instanceof ForestChange.Move)
      res = 2 + size(((ForestChange.Move) change).getMovedRows());
    else if (change instanceof ForestChange.Reorder)
      res = 1 + size(((ForestChange.Reorder) change).getChildren());
    else
      res = 0;
    return res;
  }

  private static int size(Forest forest) {
    return forest.size();
  }

  private static int size(LongList rows) {
    return rows.size();
  }
}
