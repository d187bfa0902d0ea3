/*
 * Defines the first-generation tables (structures, props, syncs) and reads and checks rows of
 * structures. verifySchema hands the table-to-DDL map to the inherited verifyByExistingTables.
 * getForest and getVersion read the current row of a structures result set, substituting an empty
 * forest and version 1 for bad data. verifyIntegrity scans every non-deleted structure and
 * collects readable problem descriptions.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.StoredForest;
import com.almworks.jira.structure.util.HierarchyStreamingUtils;
import com.almworks.jira.structure.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Schema_0_4 extends AbstractSchema {
    private static final Logger logger = LoggerFactory.getLogger(Schema_0_4.class);
  /**
   * fversion defaults to 1 and forest may be NULL; getForest turns a NULL forest into an empty
   * one.
   */
  public static final String DDL_STRUCTURES =
    "CREATE TABLE structures (" +
      "  id INTEGER NOT NULL PRIMARY KEY," +
      "  deleted INTEGER NOT NULL DEFAULT 0," +
      "  name VARCHAR(255) NOT NULL," +
      "  data BLOB NOT NULL," +
      "  fversion INTEGER NOT NULL DEFAULT 1," +
      "  forest BLOB)";

  public static final String DDL_PROPS =
    "CREATE TABLE props (" +
      "  pkey VARCHAR(255) NOT NULL PRIMARY KEY," +
      "  pvalue VARCHAR(255))";
  
  public static final String DDL_SYNCHRONIZERS = 
    "CREATE TABLE syncs (" +
      "  id INTEGER NOT NULL PRIMARY KEY," +
      "  structureId INTEGER NOT NULL," +
      "  moduleKey VARCHAR(255) NOT NULL," + 
      "  autosyncEnabled INTEGER NOT NULL DEFAULT 0," +
      "  username VARCHAR(255)," +
      "  params BLOB" + 
      ")";

  /**
   * A LinkedHashMap keeps the table order structures, props, syncs; each table maps to the list of
   * statements that create it.
   */
  private static final Map<String, List<String>> DDL;

  static {
    DDL = new LinkedHashMap<String, List<String>>();
    DDL.put("structures", Arrays.asList(DDL_STRUCTURES));
    DDL.put("props", Arrays.asList(DDL_PROPS));
    DDL.put("syncs", Arrays.asList(DDL_SYNCHRONIZERS));
  }

  static void verifySchema(Connection connection) throws SQLException {
    verifyByExistingTables(connection, DDL);
  }

  /**
   * Reads the forest from the current row of a SELECT * FROM structures result set.
   * An empty forest is returned when the row has none.
   *
   * @param rs result set pointing to a valid row
   */
  static StoredForest getForest(ResultSet rs, long structure) throws SQLException {
    Forest forest = HierarchyStreamingUtils.loadForest(rs, "forest");
    // A missing forest is returned as an empty ArrayForest rather than null.
    if (forest == null) {
      forest = new ArrayForest();
    }
    int version = getVersion(rs, structure);
    return new StoredForest(structure, version, forest);
  }

  /**
   * Reads the forest version from the current row of a SELECT * FROM structures result set.
   * A non-positive version is reset to 1.
   *
   * @param rs result set pointing to a valid row
   */
  static int getVersion(ResultSet rs, long structure) throws SQLException {
    int version = rs.getInt("fversion");
    // A version of 0 or -3, for example, is logged and treated as 1.
    if (version <= 0) {
      logger.warn("bad version for structure [" + structure + "], resetting to 1");
      version = 1;
    }
    return version;
  }

  static Set<String> verifyIntegrity(Connection connection) throws SQLException {
    Set<String> problems = new LinkedHashSet<String>();
    Statement st = null;
    ResultSet rs = null;
    try {
      st = connection.createStatement();
      // WITH UR reads uncommitted rows, so the scan does not wait on locks held by other
      // transactions.
      rs = st.executeQuery("SELECT * FROM structures WHERE deleted = 0 WITH UR");
      while (rs.next()) {
        long id = rs.getLong("id");
        // wasNull distinguishes SQL NULL, which getLong returns as 0, from a stored value; both
        // are reported.
        if (rs.wasNull() || id <= 0)
          problems.add("bad structure ID (" + id + ")");
        long version = rs.getLong("fversion");
        if (rs.wasNull() || version <= 0)
          problems.add("bad fversion (" + version + ") for structure " + id);
        // getForest replaces a missing forest with an empty one, so a row whose forest is NULL is
        // checked as empty.
        final StoredForest storedForest = getForest(rs, id);
        Forest f = storedForest.getForest();
        if (f == null) {
          problems.add("no forest for structure " + id);
        } else {
          final String diagnosics = ArrayForest.getDiagnostics(f);
          // A non-null diagnostics string means ArrayForest found an inconsistency in the forest.
          if (diagnosics != null)
            problems.add("structure " + id + " has inconsistent forest: " + diagnosics);
        }
      }
    } finally {
      // Statement and result set are closed even when the scan throws.
      Util.close(st, rs);
    }
    return problems;
  }
}
