package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.services.StoredForest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

class Schema {
  /**
   * Read once, from a JVM system property, when the class loads.
   */
  static final boolean TEST_MODE = Boolean.getBoolean("structure.jdbc.testMode");

  /**
   * Verifies the database schema of every schema version in order.
   */
  public static void verifySchema(JDBCStructureBackend backend) throws SQLException {
    final Connection connection = backend.getConnection();
    Schema_0_4.verifySchema(connection);
    Schema_2_0.verifySchema(connection);
    Schema_2_3.verifySchema(backend, connection);
    Schema_2_6.verifySchema(connection);
    Schema_2_8.verifySchema(connection);
  }

  /**
   * Reads the forest from the current row of a SELECT * FROM structures result set.
   *
   * @param rs result set pointing to a valid row
   */
  public static StoredForest getForest(ResultSet rs, long structure) throws SQLException {
    return Schema_0_4.getForest(rs, structure);
  }

  /**
   * Reads the forest version from the current row of a SELECT * FROM structures result set.
   *
   * @param rs result set pointing to a valid row
   */
  public static int getVersion(ResultSet rs, long structure) throws SQLException {
    return Schema_0_4.getVersion(rs, structure);
  }

  /**
   * Only the 0.4 and 2.0 checks contribute. A LinkedHashSet keeps the report order and drops
   * duplicate messages.
   */
  public static Set<String> verifyIntegrity(Connection connection) throws SQLException {
    Set<String> problems = new LinkedHashSet<String>();
    problems.addAll(Schema_0_4.verifyIntegrity(connection));
    problems.addAll(Schema_2_0.verifyIntegrity(connection));
    return problems;
  }
}
