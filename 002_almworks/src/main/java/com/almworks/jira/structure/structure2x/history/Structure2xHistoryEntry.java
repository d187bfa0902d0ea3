package com.almworks.jira.structure.structure2x.history;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.structure2x.Structure2xForest;

/**
 * A change of a 2.x structure as its history holds it: the structure and its version after the change, who made it
 * (a user key, a synchronizer id or 0) and when, the kind of change, the issues it concerned, and for a move the paths
 * and preceding siblings it came from and went to.
 */
public final class Structure2xHistoryEntry {
  public final long structure;
  public final int version;
  public final String userKey;
  public final long synchronizer;
  public final long timestamp;
  public final Structure2xHistoryEntryType type;
  /**
   * The rows the change concerned, as a forest.
   */
  public final Structure2xForest forest;
  /**
   * pathFrom, afterFrom, pathTo and afterTo describe a move; entries of other types should not be
   * read through them.
   */
  public final LongList pathFrom;
  public final long afterFrom;
  public final LongList pathTo;
  public final long afterTo;
  public final int moveDirection;

  public Structure2xHistoryEntry(long structure, int version, String userKey, long synchronizer, long timestamp,
    Structure2xHistoryEntryType type, Structure2xForest forest, LongList pathFrom, long afterFrom, LongList pathTo,
    long afterTo, int moveDirection)
  {
    this.structure = structure;
    this.version = version;
    this.userKey = userKey;
    this.synchronizer = synchronizer;
    this.timestamp = timestamp;
    this.type = type;
    this.forest = forest;
    this.pathFrom = pathFrom;
    this.afterFrom = afterFrom;
    this.pathTo = pathTo;
    this.afterTo = afterTo;
    this.moveDirection = moveDirection;
  }
}
