package com.almworks.jira.structure.structure2x;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntryType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a history entry from a row of the 2.x {@code history_v2} table, selected as (structure, fversion, username,
 * synchronizer, timestamp, action, forest, pathFrom, afterFrom, pathTo, afterTo, moveDirection); the action codes are 1
 * add, 2 move, 3 remove.
 */
class Schema_2_0 {
  private static final Logger logger = LoggerFactory.getLogger(Schema_2_0.class);

  /** Null, logged, for a row of an unknown action or an unreadable forest. */
  static Structure2xHistoryEntry getHistoryEntry(ResultSet rs) throws SQLException {
    // Columns are read by position, so the SELECT must list them in the order the class comment
    // gives.
    int structure = rs.getInt(1);
    int version = rs.getInt(2);
    String username = rs.getString(3);
    long synchronizer = rs.getLong(4);
    long timestamp = rs.getLong(5);
    short action = rs.getShort(6);
    // Action codes map by position onto the enum constants (for example, 2 gives values()[1]), so
    // the constants must stay declared as add, move, remove.
    Structure2xHistoryEntryType type = action >= 1 && action <= 3 ? Structure2xHistoryEntryType.values()[action - 1] : null;
    if (type == null) {
      logger.warn(String.format("Unknown value for action: %d at entry (%d, %d)", action, structure, version));
      return null;
    }
    Structure2xForest forest = HierarchyStreamingUtils.loadForest(rs, 7);
    // Unlike Schema.getForest, an unreadable forest skips the entry instead of reading as an empty
    // forest.
    if (forest == null) {
      logger.warn(String.format("Cannot restore forest at entry (%d, %d)", structure, version));
      return null;
    }
    LongArray pathFrom = HierarchyStreamingUtils.loadIssueList(rs, 8);
    long afterFrom = rs.getLong(9);
    LongArray pathTo = HierarchyStreamingUtils.loadIssueList(rs, 10);
    long afterTo = rs.getLong(11);
    // The direction is stored as a short and widened to an int.
    int moveDirection = rs.getShort(12);
    return new Structure2xHistoryEntry(structure, version, username, synchronizer, timestamp, type, forest,
      pathFrom, afterFrom, pathTo, afterTo, moveDirection);
  }
}
