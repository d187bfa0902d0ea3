/*
 * Declares the 2.0 layout: favorites, views, large properties, and a history_v2 table with two
 * child tables that index each entry by issue and by project. verifySchema passes these six table
 * definitions to the shared table check, and verifyIntegrity reports nothing. TYPES_TO_CODES fixes
 * the numeric codes stored in the action column. getHistoryEntry turns one row selected with
 * SELECT_HISTORY_COLUMNS back into a HistoryEntry. It decodes the action through the inverse map
 * and the binary columns through HierarchyStreamingUtils.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.history.HistoryEntryType;
import com.almworks.jira.structure.util.HierarchyStreamingUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Schema_2_0 extends AbstractSchema {
  private static final Logger logger = LoggerFactory.getLogger(Schema_2_0.class);

  /**
   * Key of the large property that holds the default associated views. Schema_2_8 copies its value
   * to a new key.
   */
  @Deprecated
  public static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews";

  private static final String[] DDL_FAVORITES = {
    "CREATE TABLE favorites (" +
      "  username VARCHAR(255) NOT NULL," +
      "  structure INTEGER NOT NULL REFERENCES structures (id)" +
        "      ON DELETE CASCADE ON UPDATE RESTRICT," +
      "  PRIMARY KEY (username, structure)" +
    ")"
  };

  static final String[] DDL_VIEWS = {
    "CREATE TABLE views (" +
      "  id INTEGER NOT NULL PRIMARY KEY," +
      "  name VARCHAR(255) NOT NULL," +
      "  data CLOB NOT NULL" +
    ")"
  };

  // large properties
  static final String[] DDL_LARGE_PROPS = {
    "CREATE TABLE lprops (" +
      "  pkey VARCHAR(255) NOT NULL PRIMARY KEY," +
      "  pvalue CLOB" +
    ")"
  };

  // tables (views) associated with the structure
  @Deprecated
  static final String[] DDL_STRUCTURE_VIEWS = {
    "CREATE TABLE structureViews (" +
      "  structureId INTEGER NOT NULL PRIMARY KEY REFERENCES structures (id)" +
        " ON DELETE CASCADE ON UPDATE RESTRICT," +
      "  associatedViews CLOB NOT NULL" +
    ")"
  };

  // history_v2 data structures (2.0 database schema)
  private static final String[] DDL_HISTORY_V2 = {
    "CREATE TABLE history_v2 (" +
      " hid INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY," +
      " timestamp BIGINT NOT NULL," +
      " structure INTEGER NOT NULL," +
      " fversion INTEGER NOT NULL," +
      " username VARCHAR(255)," +
      " synchronizer INTEGER," +
      " action SMALLINT NOT NULL," +
      " forest BLOB NOT NULL," +
      " pathFrom BLOB," +
      " afterFrom BIGINT," +
      " pathTo BLOB," +
      " afterTo BIGINT," +
      " moveDirection SMALLINT," +
      " flags SMALLINT NOT NULL DEFAULT 0," +
      " CONSTRAINT history_v2_pk PRIMARY KEY (hid)," +
      " CONSTRAINT history_v2_fk_s FOREIGN KEY (structure) REFERENCES structures (id) ON DELETE CASCADE ON UPDATE RESTRICT" +
    ")",
    "CREATE UNIQUE INDEX history_v2_i_sv_a ON history_v2 (structure, fversion ASC)",
    "CREATE UNIQUE INDEX history_v2_i_sv_d ON history_v2 (structure, fversion DESC)",
    "CREATE INDEX history_v2_i_t ON history_v2 (timestamp DESC)",
    "CREATE INDEX history_v2_i_ut ON history_v2 (username, timestamp DESC)",
    "CREATE INDEX history_v2_i_sy ON history_v2 (synchronizer)",
    "CREATE INDEX history_v2_i_f ON history_v2 (flags)"
  };

  /**
   * Holds one row per (hid, issue) pair and copies the entry's timestamp, so the (issue, timestamp
   * DESC) index can order an issue's entries by time. Rows are deleted along with their entry
   * through the cascade.
   */
  private static final String[] DDL_HISTORY_V2_ISSUES = {
    "CREATE TABLE history_v2_issues (" +
      " hid INTEGER NOT NULL," +
      " issue BIGINT NOT NULL," +
      " timestamp BIGINT NOT NULL," +
      " CONSTRAINT history_v2_issues_fk_h FOREIGN KEY (hid) REFERENCES history_v2 (hid) ON DELETE CASCADE ON UPDATE RESTRICT," +
      " CONSTRAINT history_v2_issues_pk PRIMARY KEY (hid, issue)" +
    ")",
    "CREATE INDEX history_v2_issues_i_it ON history_v2_issues (issue, timestamp DESC)"
  };

  /**
   * Has the same shape as the issue table, but is keyed by project and indexed on (project,
   * timestamp DESC).
   */
  private static final String[] DDL_HISTORY_V2_PROJECTS = {
    "CREATE TABLE history_v2_projects (" +
      " hid INTEGER NOT NULL," +
      " project BIGINT NOT NULL," +
      " timestamp BIGINT NOT NULL," +
      " CONSTRAINT history_v2_projects_fk_h FOREIGN KEY (hid) REFERENCES history_v2 (hid) ON DELETE CASCADE ON UPDATE RESTRICT," +
      " CONSTRAINT history_v2_projects_pk PRIMARY KEY (hid, project)" +
      ")",
    "CREATE INDEX history_v2_projects_i_pt ON history_v2_projects (project, timestamp DESC)"
  };

  /**
   * The column order must match the positional indices read in getHistoryEntry, from 1 = structure
   * to 12 = moveDirection. Every column is qualified with h, so the FROM clause appended to this
   * string must alias the history table as h.
   */
  static final String SELECT_HISTORY_COLUMNS =
    "SELECT h.structure, h.fversion, h.username, h.synchronizer, h.timestamp, h.action, h.forest, h.pathFrom, h.afterFrom, h.pathTo, h.afterTo, h.moveDirection";

  /**
   * Insertion order is kept, with history_v2 placed before the two tables whose foreign keys
   * reference it.
   */
  private static final Map<String, List<String>> DDL_MAP = createDDL();

  private static Map<String, List<String>> createDDL() {
    LinkedHashMap<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    map.put("favorites", Arrays.asList(DDL_FAVORITES));
    map.put("views", Arrays.asList(DDL_VIEWS));
    map.put("lprops", Arrays.asList(DDL_LARGE_PROPS));
    map.put("history_v2", Arrays.asList(DDL_HISTORY_V2));
    map.put("history_v2_issues", Arrays.asList(DDL_HISTORY_V2_ISSUES));
    map.put("history_v2_projects", Arrays.asList(DDL_HISTORY_V2_PROJECTS));
    return map;
  }

  /**
   * ImmutableBiMap rejects duplicate keys and duplicate values, so each type has exactly one code
   * and each code exactly one type. The same codes are used for both history_v2 and the old
   * history table.
   */
  static final BiMap<HistoryEntryType, Short> TYPES_TO_CODES = (BiMap)
    ImmutableBiMap.of(
      HistoryEntryType.ADD, (short) 1,
      HistoryEntryType.MOVE, (short) 2,
      HistoryEntryType.REMOVE, (short) 3
    );

  /**
   * This is the inverse view used to decode stored codes. A code outside 1..3 maps to null.
   */
  static final BiMap<Short, HistoryEntryType> CODES_TO_TYPES = TYPES_TO_CODES.inverse();


  static void verifySchema(Connection connection) throws SQLException {
    verifyByExistingTables(connection, DDL_MAP);
  }

  static Set<String> verifyIntegrity(Connection connection) throws SQLException {
    // no integrity checks for this schema
    return Collections.emptySet();
  }

  /**
   * Expects rs to be positioned on a row produced by SELECT_HISTORY_COLUMNS. It logs a warning and
   * returns null when the action code is unknown or the forest cannot be decoded, so callers must
   * handle a null result.
   */
  static HistoryEntry getHistoryEntry(ResultSet rs) throws SQLException {
    int structure = rs.getInt(1);
    int version = rs.getInt(2);
    String username = rs.getString(3);
    // getLong reads a null synchronizer as 0, and the integer column is widened to long here.
    long synchronizer = rs.getLong(4);
    long timestamp = rs.getLong(5);
    short action = rs.getShort(6);
    HistoryEntryType type = CODES_TO_TYPES.get(action);
    if (type == null) {
      logger.warn(String.format("Unknown value for action: %d at entry (%d, %d)", action, structure, version));
      return null;
    }
    // The action is decoded before the forest, so a row with an unknown code returns without
    // reading its blob.
    Forest forest = HierarchyStreamingUtils.loadForest(rs, 7);
    if (forest == null) {
      logger.warn(String.format("Cannot restore forest at entry (%d, %d)", structure, version));
      return null;
    }
    // The path columns are nullable. Whatever loadIssueList returns for them, including null, goes
    // into the entry unchanged.
    LongArray pathFrom = HierarchyStreamingUtils.loadIssueList(rs, 8);
    long afterFrom = rs.getLong(9);
    LongArray pathTo = HierarchyStreamingUtils.loadIssueList(rs, 10);
    long afterTo = rs.getLong(11);
    // A null moveDirection reads as 0.
    int moveDirection = rs.getShort(12);
    return new HistoryEntry(structure, version, username, synchronizer, timestamp, type, forest,
      pathFrom, afterFrom, pathTo, afterTo, moveDirection);
  }
}
