/*
 * Adds a statistics table and a SQL function that calls a Java method to turn a user name into a
 * user key. verifySchema checks the table first, then the function. Only outside test mode does it
 * then run the user name migration, so the function check always happens before the migration.
 */
package com.almworks.jira.structure.services.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema of the database since version 2.3, contains the statistics table
 */
public class Schema_2_3 extends AbstractSchema {
  /**
   * Stores one value per day, statistic name and user. The extra index on username supports
   * lookups by user alone.
   */
  private static final String[] DDL_STATISTICS = {
    "CREATE TABLE statistics (" +
    " stat_date    DATE NOT NULL," +
    " stat         VARCHAR(255) NOT NULL," +
    " username     VARCHAR(255) NOT NULL," +
    " val          DOUBLE NOT NULL," +
    " CONSTRAINT statistics_pk PRIMARY KEY (stat_date, stat, username)" +
    ")",
    "CREATE INDEX statistics_i_u ON statistics (username)"
  };

  /**
   * RETURNS NULL ON NULL INPUT makes a null user name yield null without calling the Java method.
   * EXTERNAL NAME binds the function to that static method.
   */
  private static final String[] DDL_MIGRATE_USERNAME = {
    "CREATE FUNCTION username_to_userkey (username VARCHAR(255)) RETURNS VARCHAR(255)" +
      " NO SQL RETURNS NULL ON NULL INPUT LANGUAGE JAVA" +
      " PARAMETER STYLE JAVA" +
      " EXTERNAL NAME 'com.almworks.jira.structure.util.StructureUtil.migrateUserNameToUserKey'"
  };

  private static final Map<String, List<String>> DDL_MAP = createDDL();

  private static final Map<String, List<String>> FUNCTION_DDL_MAP = createFunctionDDL();

  private static Map<String, List<String>> createDDL() {
    Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    map.put("statistics", Arrays.asList(DDL_STATISTICS));
    return map;
  }

  private static Map<String, List<String>> createFunctionDDL() {
    Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    map.put("username_to_userkey", Arrays.asList(DDL_MIGRATE_USERNAME));
    return map;
  }


  static void verifySchema(JDBCStructureBackend backend, Connection connection) throws SQLException {
    verifyByExistingTables(connection, DDL_MAP);
    verifyByExistingFunctions(connection, FUNCTION_DDL_MAP);
    if (!Schema.TEST_MODE) {
      UserNameToUserKeyMigrator.maybeMigrate(backend, connection);
    }
  }
}
