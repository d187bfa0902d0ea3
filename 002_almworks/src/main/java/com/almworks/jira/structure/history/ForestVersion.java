package com.almworks.jira.structure.history;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.Forest;

/**
 * Forest version represents a structure forest at a certain point in history.
 */
public final class ForestVersion {
  public final Forest fullForest;
  public final HistoryEntry change;
  public final LongList precedingSiblingsFrom;
  public final LongList precedingSiblingsTo;

  public final int weight;

  /**
   * Creates instance of forest version.
   * @param fullForest full forest at this point in history
   * @param change change that has stopped at this point in history
   * @param precedingSiblingsFrom preceding siblings of the affected issue in the original point in history
   * @param precedingSiblingsTo preceding siblings of the affected issue in the current point in history
   */
  public ForestVersion(Forest fullForest, HistoryEntry change, LongList precedingSiblingsFrom, LongList precedingSiblingsTo) {
    this.fullForest = fullForest;
    this.change = change;
    this.precedingSiblingsFrom = precedingSiblingsFrom;
    this.precedingSiblingsTo = precedingSiblingsTo;
    weight = weigh(fullForest, change, precedingSiblingsFrom, precedingSiblingsTo);
  }

  /**
   * Rough memory estimate: 256 fixed, 12 per forest row, 8 per long. Example: 100-row full forest,
   * 2-row change, paths of 3 and 4, no siblings gives 256+1200+24+24+32 = 1536.
   */
  private static int weigh(Forest fullForest, HistoryEntry change, LongList siblingsFrom, LongList siblingsTo) {
    return 256 +
      sizeOf(fullForest) + sizeOf(change.forest) + sizeOf(change.pathFrom) + sizeOf(change.pathTo) +
      sizeOf(siblingsFrom) + sizeOf(siblingsTo);
  }

  private static int sizeOf(Forest forest) {
    // Null parts add nothing to the weight.
    return forest == null ? 0 : forest.size() * 12;
  }

  private static int sizeOf(LongList list) {
    return list == null ? 0 : list.size() * 8;
  }
}
