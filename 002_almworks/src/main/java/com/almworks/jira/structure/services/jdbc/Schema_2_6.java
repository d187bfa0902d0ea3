/*
 * Adds the perspectives table, where each row holds a spec for one structure, and verifySchema
 * passes its DDL to the shared table check.
 */
package com.almworks.jira.structure.services.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema of the database since version 2.6, contains the 'perspectives' table
 */
public class Schema_2_6 extends AbstractSchema {
  /**
   * Deleting a structure removes its perspectives through the cascade. last_used takes the current
   * date when an insert leaves it out.
   */
  private static final String[] DDL_PERSPECTIVES = {
    "CREATE TABLE perspectives (" +
      " id         INTEGER NOT NULL PRIMARY KEY," +
      " structure  INTEGER NOT NULL REFERENCES structures (id) ON DELETE CASCADE ON UPDATE RESTRICT," +
      "last_used  DATE NOT NULL DEFAULT CURRENT_DATE," +
      " spec       CLOB NOT NULL" +
      " )"
  };

  private static final Map<String, List<String>> DDL_MAP = createDDL();

  private static Map<String, List<String>> createDDL() {
    Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    map.put("perspectives", Arrays.asList(DDL_PERSPECTIVES));
    return map;

  }

  static void verifySchema(Connection connection) throws SQLException {
    verifyByExistingTables(connection, DDL_MAP);
  }
}
