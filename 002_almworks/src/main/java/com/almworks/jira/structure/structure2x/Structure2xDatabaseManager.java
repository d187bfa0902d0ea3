package com.almworks.jira.structure.structure2x;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database of a Structure 2.x installation, opened for reading its data into a backup: the embedded Derby database
 * in {@code <home>/structure/db}, or the one that {@code structure.properties} names ({@link DatabaseSetup}). Started
 * for a backup and stopped after it; each operation runs on a pooled connection and is committed (the operation's
 * own {@code DataAccessException} passes through).
 */
public class Structure2xDatabaseManager {
  private static final Logger logger = LoggerFactory.getLogger(Structure2xDatabaseManager.class);

  private final JiraHome myJiraHome;
  private BackendPool myPool;

  public Structure2xDatabaseManager(JiraHome jiraHome) {
    myJiraHome = jiraHome;
  }

  private DatabaseSetup createSetup() {
    DatabaseSetup setup = new DatabaseSetup();
    setup.initialize(myJiraHome.getHome(), null);
    return setup;
  }

  /** The folder of the embedded Derby database; null when the settings name another database. */
  public File getDatabaseDirectory() {
    DatabaseSetup setup = createSetup();
    String url = setup.get(DatabaseSetup.P_URL);
    // Only a jdbc:derby: URL has a local folder, the "db" folder under the configured path.
    return url != null && url.startsWith("jdbc:derby:") ? new File(setup.getPath(DatabaseSetup.P_PATH), "db") : null;
  }

  /** Whether there is a 2.x database to back up: the Derby database's folder exists, or the settings name another one. */
  public boolean isStructure2xDatabasePresentNow() {
    File directory = getDatabaseDirectory();
    // A database named by the settings cannot be checked here, so it counts as present and
    // startDatabase then tries to open it.
    return directory == null || directory.isDirectory();
  }

  /** Opens the database; it must exist (a Derby database is looked for in its folder, not created). */
  public synchronized void startDatabase() throws Structure2xDatabaseException {
    // A second start while the database is open does nothing.
    if (myPool != null) return;
    if (!isStructure2xDatabasePresentNow()) {
      throw new Structure2xDatabaseException("no Structure 2.x database in " + getDatabaseDirectory());
    }
    DatabaseSetup setup = createSetup();
    String url = setup.get(DatabaseSetup.P_URL);
    BackendPool pool = new BackendPool(setup);
    try {
      pool.warmUp();
    } catch (SQLException e) {
      // The pool is disposed before throwing, so nothing stays open and myPool stays null, which
      // lets a later start try again.
      pool.dispose();
      throw new Structure2xDatabaseException("cannot open the Structure 2.x database " + url, e);
    }
    // The pool is published only after it warmed up, so execute never sees one that failed to
    // open.
    myPool = pool;
  }

  public synchronized void stopDatabase() {
    if (myPool != null) {
      myPool.dispose();
      myPool = null;
    }
  }

  public <T> T execute(StructureBackendOperation<T> operation) throws Structure2xDatabaseException {
    BackendPool pool;
    // Only reading the field holds the lock. Operations run outside it, so several can run at once
    // and start or stop is not blocked by them.
    synchronized (this) {
      pool = myPool;
    }
    if (pool == null) throw new Structure2xDatabaseException("the Structure 2.x database is not started");
    JDBCStructureBackend backend;
    try {
      backend = pool.getConnection();
    } catch (SQLException e) {
      throw new Structure2xDatabaseException("cannot connect to the Structure 2.x database", e);
    }
    try {
      T result = operation.operation(backend);
      // The commit happens only when the operation returns normally. Exceptions other than
      // SQLException pass through unchanged.
      backend.commit();
      return result;
    } catch (SQLException e) {
      logger.warn("Structure 2.x database operation failed", e);
      throw new Structure2xDatabaseException("Structure 2.x database operation failed", e);
    } finally {
      // The connection goes back to the pool on every path, including failures.
      pool.freeConnection(backend);
    }
  }
}
