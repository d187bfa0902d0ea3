/*
 * Moves associated-view data to version-2 storage. A structureViews_v2 table is seeded from
 * structureViews, and a new large-property key is seeded from the 2.0 key. verifySchema does both
 * steps and reads properties through getLProp.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Schema update for version 2.8
 */
public class Schema_2_8 extends AbstractSchema {

  static final String KEY_DEFAULT_ASSOCIATED_VIEWS = "view.defaultAssociatedViews_v2";

  // tables (views) associated with the structure
  static final String DDL_STRUCTURE_VIEWS_V2 =
    "CREATE TABLE structureViews_v2 (" +
      "  structureId INTEGER NOT NULL PRIMARY KEY REFERENCES structures (id)" +
        " ON DELETE CASCADE ON UPDATE RESTRICT," +
      "  associatedViews CLOB NOT NULL" +
    ")";

  public static void verifySchema(Connection connection) throws SQLException {
    // The copy runs only in the same call that creates the table, so a later call never inserts
    // the rows twice. When no old table exists, the new one starts empty.
    if (!BackendUtil.isTablePresent(connection, "structureViews_v2")) {
      BackendUtil.executeDDL(connection, Arrays.asList(DDL_STRUCTURE_VIEWS_V2));
      if (BackendUtil.isTablePresent(connection, "structureViews"))
        BackendUtil.executeSQL(connection, "INSERT INTO structureViews_v2 (structureId, associatedViews) SELECT structureId, associatedViews FROM structureViews");
    }
    String defaultAssociatedViews2 = getLProp(KEY_DEFAULT_ASSOCIATED_VIEWS, connection);
    // A non-empty v2 value is kept. A missing or empty one is replaced by the 2.0 value whenever
    // that value is non-null, even if it is empty.
    if (defaultAssociatedViews2 == null || defaultAssociatedViews2.isEmpty()) {
      String defaultAssociatedViews = getLProp(Schema_2_0.KEY_DEFAULT_ASSOCIATED_VIEWS, connection);
      if (defaultAssociatedViews != null) {
        // The delete must come first because pkey is the primary key, and an existing empty v2 row
        // would make the insert fail.
        BackendUtil.executeSQL(connection, "DELETE FROM lprops WHERE pkey = ?", KEY_DEFAULT_ASSOCIATED_VIEWS);
        BackendUtil.executeSQL(connection, "INSERT INTO lprops (pkey, pvalue) VALUES (?, ?)", KEY_DEFAULT_ASSOCIATED_VIEWS, defaultAssociatedViews);
      }
    }
  }

  /**
   * Returns null both when no row has the key and when the row's pvalue is null. The finally block
   * closes the statement after either return.
   */
  private static String getLProp(String pkey, Connection connection) throws SQLException {
    PreparedStatement st = connection.prepareStatement("SELECT pvalue FROM lprops WHERE pkey = ?");
    ResultSet rs = null;
    try {
      BackendUtil.setParameters(st, Arrays.asList(pkey));
      rs = st.executeQuery();
      if (!rs.next())
        return null;
      return rs.getString(1);
    } finally {
      Util.close(st, rs);
    }
  }
}
