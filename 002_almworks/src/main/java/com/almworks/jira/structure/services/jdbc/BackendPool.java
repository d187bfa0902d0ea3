/*
 * Builds JDBCStructureBackend objects for the generic ConnectionPool2 around JDBC connections
 * opened from the configured URL. Disposal and cleanup are passed to the backend itself, and the
 * fixed sizing values are returned through the getter hooks.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.util.ConnectionPool2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

class BackendPool extends ConnectionPool2<JDBCStructureBackend, Connection, SQLException> {
  private final String myConnectionURL;
  private final int myInitialConnections;
  private final long myOverallocationTimeout;

  public BackendPool(DatabaseSetup setup) {
    // The URL is read once here and reused for every connection.
    myConnectionURL = setup.get("structure.db.URL");
    myInitialConnections = 5;
    // 10 min
    myOverallocationTimeout = 300L * 2 * 1000;
  }

  @Override
  protected JDBCStructureBackend doCreate(Connection connection) {
    return new JDBCStructureBackend(connection);
  }

  @Override
  protected void doDispose(JDBCStructureBackend backend) {
    backend.dispose();
  }

  @Override
  protected void doCleanup(JDBCStructureBackend backend) {
    backend.cleanUp();
  }

  @Override
  protected Connection createUnderlyingResource() throws SQLException {
    Connection c = DriverManager.getConnection(myConnectionURL);
    // With auto-commit off, changes take effect only when committed explicitly, and any open
    // result sets are closed at each commit.
    c.setAutoCommit(false);
    c.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
    return c;
  }

  @Override
  protected int getInitialConnections() {
    return myInitialConnections;
  }

  @Override
  protected long getOverallocationTimeout() {
    return myOverallocationTimeout;
  }
}
