package com.almworks.jira.structure.history;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.Forest;

/**
 * Details of a single change in structure.
 */
public final class HistoryEntry {
  public final long structure;
  /**
   * Version numbers are per structure, so entries are identified by both fields.
   */
  public final int version;
  public final String userKey;
  public final long synchronizer;
  public final long timestamp;
  public final HistoryEntryType type;
  public final Forest forest;
  public final LongList pathFrom;
  /**
   * Meaningful for moves, together with pathFrom; paired with afterTo for the destination side.
   */
  public final long afterFrom;
  public final LongList pathTo;
  public final long afterTo;
  /**
   * Kept as a raw int and copied unchanged by the visibility filter.
   */
  public final int moveDirection;

  /**
   * Creates a change in structure.
   *
   * @param structure ID of the structure
   * @param version version of the modified structure
   * @param userKey user who made the change, or null
   * @param synchronizer ID of the the synchronizer that made the change
   * @param timestamp time when the change has been made
   * @param type type of this structure change entry
   * @param forest issues affected by the change
   * @param pathFrom path to the item changed, or source path of moved item(s) for {@link HistoryEntryType#MOVE MOVE}
   *  entries, or null when not applicable
   * @param afterFrom original preceding sibling of the item moved
   * @param pathTo destination path of the item changed, or null when not applicable
   * @param afterTo new preceding sibling of the item moved
   * @param moveDirection direction of the move
   */
  public HistoryEntry(long structure, int version, String userKey, long synchronizer, long timestamp, HistoryEntryType type,
    Forest forest, LongList pathFrom, long afterFrom, LongList pathTo, long afterTo, int moveDirection)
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
