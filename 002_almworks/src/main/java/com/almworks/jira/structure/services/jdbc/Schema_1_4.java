/*
 * Checks an older database layout that keeps change records in a single history table.
 * verifySchema_obsolete passes that table's DDL to the shared table check.
 * verifyIntegrity_obsolete first loads the valid ids from the structures and syncs tables, then
 * scans each history row and reports each bad or inconsistent column as a formatted message.
 * Messages collect in a Problems object, which drops exact duplicates and keeps them in the order
 * first seen. Action codes are decoded with the code table that Schema_2_0 owns, so both layouts
 * share one numbering.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.history.HistoryEntryType;
import com.almworks.jira.structure.util.HierarchyStreamingUtils;
import com.almworks.jira.structure.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Obsolete schema with the history table listed in DDL_HISTORY_MAP.
 */
class Schema_1_4 extends AbstractSchema {

  /**
   * The primary key (structure, fversion) allows one row per version of a structure, and deleting
   * a structure removes its history through the cascading reference.
   */
  private static final String[] DDL_HISTORY = {
    "CREATE TABLE history (" +
      "  structure INTEGER NOT NULL REFERENCES structures (id)" +
        "      ON DELETE CASCADE ON UPDATE RESTRICT," +
      "  fversion INTEGER NOT NULL," +
      "  username VARCHAR(255)," +
      "  synchronizer INTEGER," +
      "  timestamp BIGINT NOT NULL," +
      "  action INTEGER NOT NULL," +
      "  forest BLOB NOT NULL," +
      "  minIssue BIGINT NOT NULL," +
      "  maxIssue BIGINT NOT NULL," +
      "  pathFrom BLOB," +
      "  afterFrom BIGINT," +
      "  pathTo BLOB," +
      "  afterTo BIGINT," +
      "  moveDirection INTEGER," +
      "  PRIMARY KEY (structure, fversion)" +
    ")",
    "CREATE INDEX history_structure ON history (structure)",
    "CREATE INDEX history_structure_fversion ON history (structure, fversion)",
    "CREATE INDEX history_username ON history (username)",
    "CREATE INDEX history_synchronizer ON history (synchronizer)",
    "CREATE INDEX history_timestamp ON history (timestamp)",
    "CREATE INDEX history_timestamp_sort ON history (timestamp DESC)",
    "CREATE INDEX history_action ON history (action)",    // codes
    "CREATE INDEX history_minIssue ON history (minIssue)",
    "CREATE INDEX history_maxIssue ON history (maxIssue)"
  };

  private static final Map<String, List<String>> DDL_HISTORY_MAP = new LinkedHashMap<String, List<String>>();

  static {
    DDL_HISTORY_MAP.put("history", Arrays.asList(DDL_HISTORY));
  }

  static void verifySchema_obsolete(Connection connection) throws SQLException {
    verifyByExistingTables(connection, DDL_HISTORY_MAP);
  }

  /**
   * Returns an empty set when every row passes. Otherwise it returns one message per distinct
   * problem, each naming the (structure, fversion) pair where the problem was found.
   */
  static Set<String> verifyIntegrity_obsolete(Connection connection) throws SQLException {
    long now = System.currentTimeMillis();
    // 20 * 365 * 24 * 3600 * 1000 = 630,720,000,000 ms. The 20L literal keeps the product in long
    // arithmetic, because the result is beyond the int range.
    long tooLong = 20L * 365 * 24 * 3600 * 1000;    // 20 years
    long aMoment = 3 * 1000;    // 3 seconds
    // These ids are loaded up front so that each history row is checked with a set lookup instead
    // of a query per row.
    final Set<Integer> strIds = getIds(connection, "structures");
    final Set<Integer> syncIds = getIds(connection, "syncs");
    Problems problems = new Problems();
    Statement st = null;
    ResultSet rs = null;
    try {
      st = connection.createStatement();
      rs = st.executeQuery("SELECT * FROM history WITH UR");
      while (rs.next()) {
        int str = rs.getInt("structure");
        // getInt returns 0 for SQL NULL, so wasNull tells a null apart from a stored zero. Both
        // are reported as bad, and only positive ids go on to the strIds lookup.
        if (rs.wasNull() || str <= 0) {
          problems.add("bad history.structure (%d)", str);
        } else if (!strIds.contains(str)) {
          problems.add("unknown history.structure (%d)", str);
        }
        int ver = rs.getInt("fversion");
        if (rs.wasNull() || ver <= 0) {
          problems.add("bad history.fversion (%d) for structure %d", ver, str);
        }
        // A null synchronizer is allowed. A positive value must be a known sync id, -1 is
        // accepted, and 0 or any other negative value is reported as bad.
        int sync = rs.getInt("synchronizer");
        if (!rs.wasNull()) {
          if (sync > 0) {
            if (!syncIds.contains(sync))
              problems.add("unknown history.synchronizer (%d) at (%d, %d)", sync, str, ver);
          } else if (sync != -1) {
            problems.add("bad history.synchronizer (%d) at (%d, %d)", sync, str, ver);
          }
        }
        // A timestamp more than 20 years from now in either direction is reported as strange.
        // Otherwise, one more than 3 seconds ahead is reported as in the future. For example, now
        // + 5,000 ms is flagged and now + 2,000 ms passes.
        long ts = rs.getLong("timestamp");
        if (rs.wasNull()) {
          problems.add("null history.timestamp at (%d, %d)", str, ver);
        } else if (Math.abs(now - ts) > tooLong) {
          problems.add("strange history.timestamp (%d) at (%d, %d)", ts, str, ver);
        } else if (ts - now > aMoment) {
          problems.add("history.timestamp (%d) is in the future at (%d, %d)", ts, str, ver);
        }
        // The int is narrowed to short for the lookup among codes 1 to 3. A null column reads as 0
        // and has no type, but it is reported as null rather than unknown because wasNull is
        // tested first.
        int action = rs.getInt("action");
        HistoryEntryType type = Schema_2_0.CODES_TO_TYPES.get((short) action);
        if (rs.wasNull()) {
          problems.add("null history.action at (%d, %d)", str, ver);
        } else if (type == null) {
          problems.add("unknown history.action (%d) at (%d, %d)", action, str, ver);
        }
        // A forest that cannot be decoded and a forest that decodes empty are reported separately.
        // A null forest also skips the issue-range checks below.
        Forest forest = HierarchyStreamingUtils.loadForest(rs, "forest");
        if (forest == null) {
          problems.add("cannot restore history.forest at (%d, %d)", str, ver);
        } else {
          if (forest.isEmpty())
            problems.add("empty history.forest at (%d, %d)", str, ver);
        }
        long min = rs.getLong("minIssue");
        if (rs.wasNull()|| min <= 0)
          problems.add("bad history.minIssue (%d) at (%d, %d)", min, str, ver);
        long max = rs.getLong("maxIssue");
        if (rs.wasNull() || max <= 0)
          problems.add("bad history.maxIssue (%d) at (%d, %d)", max, str, ver);
        // Bounds are cross-checked only when both are positive and in order; they must then equal
        // the real smallest and largest issue in the forest. For example, issues {5, 9, 12} with
        // minIssue 7 produce both "not in the forest" and "real minIssue (5) != history.minIssue
        // (7)".
        if (min > 0 && max > 0) {
          if (min > max) {
            problems.add("history.minIssue (%d) > history.maxIssue (%d) at (%d, %d)", min, max, str, ver);
          } else if (forest != null) {
            boolean minFound = false;
            boolean maxFound = false;
            long realMin = Long.MAX_VALUE;
            long realMax = Long.MIN_VALUE;
            // If the forest has no issues, the MAX_VALUE and MIN_VALUE sentinels stay in place, so
            // all four checks below report a problem.
            for (LongIterator it : forest.getIssues()) {
              long issue = it.value();
              if (issue <= 0) {
                problems.add("bad issue id (%d) in history.forest at (%d, %d)", issue, str, ver);
              }
              if (issue == min)
                minFound = true;
              if (issue == max)
                maxFound = true;
              if (issue < realMin)
                realMin = issue;
              if (issue > realMax)
                realMax = issue;
            }
            if (!minFound)
              problems.add("history.minIssue (%d) is not in the forest at (%d, %d)", min, str, ver);
            if (realMin != min)
              problems.add("real minIssue (%d) != history.minIssue (%d) at (%d, %d)", realMin, min, str, ver);
            if (!maxFound)
              problems.add("history.maxIssue (%d) is not in the forest at (%d, %d)", max, str, ver);
            if (realMax != max)
              problems.add("real maxIssue (%d) != history.maxIssue (%d) at (%d, %d)", realMax, max, str, ver);
          }
        }
        // The path lists are optional, and null or empty passes. Otherwise every issue id in a
        // list must be positive.
        LongArray pathFrom = HierarchyStreamingUtils.loadIssueList(rs, "pathFrom");
        if (pathFrom != null && !pathFrom.isEmpty()) {
          for (LongIterator it : pathFrom) {
            if (it.value() <= 0)
              problems.add("bad issue ID (%d) in history.pathFrom at (%d, %d)", it.value(), str, ver);
          }
        }
        // afterFrom and afterTo may be null, but any stored value must be positive.
        long afterFrom = rs.getLong("afterFrom");
        if (!rs.wasNull() && afterFrom <= 0)
          problems.add("bad history.afterFrom (%d) at (%d, %d)", afterFrom, str, ver);
        LongArray pathTo = HierarchyStreamingUtils.loadIssueList(rs, "pathTo");
        if (pathTo != null && !pathTo.isEmpty()) {
          for (LongIterator it : pathTo) {
            if (it.value() <= 0)
              problems.add("bad issue ID (%d) in history.pathTo at (%d, %d)", it.value(), str, ver);
          }
        }
        long afterTo = rs.getLong("afterTo");
        if (!rs.wasNull() && afterTo <= 0)
          problems.add("bad history.afterTo (%d) at (%d, %d)", afterTo, str, ver);
        // A null moveDirection reads as 0 and passes. A nonzero value is allowed only on MOVE
        // entries and must lie in -1..1, so a value of 2 on an ADD entry produces both messages.
        int mdir = rs.getInt("moveDirection");
        if (mdir != 0 && type != HistoryEntryType.MOVE)
          problems.add("history.moveDirection (%d) found for '%s' operation at (%d, %d)", mdir,
            type == null ? "null" : type.getExternalName(), str, ver);
        if (mdir < -1 || mdir > 1)
          problems.add("strange history.moveDirection (%d) at (%d, %d)", mdir, str, ver);
      }
    } finally {
      Util.close(st, rs);
    }
    return problems.getProblems();
  }

  /**
   * Collects every id in the named table, which is concatenated into the SQL. Here it receives
   * only the fixed names structures and syncs. A null id would be stored as 0.
   */
  private static Set<Integer> getIds(Connection connection, String table) throws SQLException {
    Set<Integer> ids = new HashSet<Integer>();
    Statement st = null;
    ResultSet rs = null;
    try {
      st = connection.createStatement();
      rs = st.executeQuery("SELECT id FROM " + table +  " WITH UR");
      while (rs.next()) {
        ids.add(rs.getInt("id"));
      }
    } finally {
      Util.close(st, rs);
    }
    return ids;
  }

  /**
   * Formats each message when it is added and keeps it in a LinkedHashSet. A message repeated word
   * for word across rows therefore appears once, in first-reported order.
   */
  private static class Problems {
    private final Set<String> myProblems = new LinkedHashSet<String>();

    public void add(String format, Object... args) {
      myProblems.add(String.format(format, args));
    }

    public Set<String> getProblems() {
      return myProblems;
    }
  }
}
