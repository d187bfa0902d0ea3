/*
 * Creates whichever database tables are absent. It collects the table names that the JDBC metadata
 * reports, lower-cased, and then runs every statement in each DDL list of the map whose table key
 * is not among them.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class AbstractSchema {

  protected static void verifyByExistingTables(Connection connection, Map<String, List<String>> ddlMap)
    throws SQLException
  {
    Set<String> tableNames = getExistingTables(connection);
    for (String table : ddlMap.keySet()) {
      // Both sides are lower-cased with Locale.US, so a key "Items" matches a reported "ITEMS" and
      // its DDL list is skipped.
      if (!tableNames.contains(table.toLowerCase(Locale.US))) {
        for (String sql : ddlMap.get(table)) {
          Statement st = connection.createStatement();
          st.execute(sql);
          st.close();
        }
      }
    }
  }


  public static Set<String> getExistingTables(Connection connection) throws SQLException {
    DatabaseMetaData data = connection.getMetaData();
    // Null arguments leave catalog, schema, name pattern and table type unrestricted, so every
    // table the connection can see is counted.
    ResultSet tables = data.getTables(null, null, null, null);
    Set<String> tableNames = new HashSet<String>();
    try {
      while (tables.next()) {
        String name = tables.getString("TABLE_NAME");
        if (name != null) {
          tableNames.add(name.toLowerCase(Locale.US));
        }
      }
    } finally {
      Util.close(null, tables);
    }
    return tableNames;
  }
}
