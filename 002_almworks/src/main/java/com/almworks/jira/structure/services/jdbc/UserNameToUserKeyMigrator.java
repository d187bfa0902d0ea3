/*
 * Rewrites stored user names as user keys in the structure database, in two phases. maybeMigrate
 * runs once per backend: it rewrites owners and user permission rules inside serialized structures
 * and JSON views, updates syncs and favorites through the username_to_userkey SQL function,
 * commits, and then stores one past the newest history timestamp plus a completion flag as backend
 * properties. maybeMigrateHistory later reads that stored timestamp and renames users in
 * history_v2 only below it. It works per user in batches, and each batch runs under an exclusive
 * table lock with its own commit. A speed-up handler or a thread interrupt sets the shared stop
 * flag, which ends the batch loop early and leaves the timestamp property in place, so a later
 * call runs the history phase again.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNameToUserKeyMigrator {
  private static final Logger logger = LoggerFactory.getLogger(UserNameToUserKeyMigrator.class);

  /**
   * Backend property key; any non-null value makes maybeMigrate0 return without doing any work.
   */
  static final String MIGRATION_COMPLETE = "userNameToUserKeyMigrator:complete";
  /**
   * Backend property key holding the upper bound, exclusive, for history renaming; a positive
   * value means history work is pending, and it is set to null once that work is done or not
   * needed.
   */
  static final String MAX_HISTORY_TIMESTAMP = "userNameToUserKeyMigrator:maxHistoryTimestamp";

  /**
   * Milliseconds to wait between history batches; stop() can wake the wait early.
   */
  private static final long YIELD_TIMEOUT = 100;
  // SQL states on which locking the history table is retried
  private static final Set<String> LOCK_SQL_STATES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
    "X0X02",
    "40XL1",
    "40001"
  )));
  /**
   * Counts the first try, so a lock gets at most two retries, LOCK_TIMEOUT milliseconds apart.
   */
  private static final int LOCK_ATTEMPTS = 3;
  private static final long LOCK_TIMEOUT = 1000;

  /**
   * Shared stop flag, also used as the monitor for the wait/notify between yield and stop.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean();

  private UserNameToUserKeyMigrator() {
  }

  /**
   * Exceptions are logged and swallowed; the completion flag is only written at the very end, so a
   * run that throws will be attempted again on the next call.
   */
  public static void maybeMigrate(JDBCStructureBackend backend, Connection connection) {
    try {
      new UserNameToUserKeyMigrator().maybeMigrate0(backend, connection);
    } catch (Exception e) {
      logger.warn("could not complete user name migration: an exception occurred", e);
    }
  }

  private void maybeMigrate0(JDBCStructureBackend backend, Connection connection) throws SQLException {
    if (backend.getProperty(MIGRATION_COMPLETE) != null) {
      return;
    }

    logger.warn("migrating structures...");
    processStructures(connection);

    logger.warn("migrating synchronizers...");
    BackendUtil.executeSQL(connection, "UPDATE syncs SET username = username_to_userkey(username)");

    logger.warn("migrating favorites...");
    BackendUtil.executeSQL(connection, "UPDATE favorites SET username = username_to_userkey(username)");

    logger.warn("migrating views...");
    processViews(connection);

    // Persists the structure, sync, favorite and view rewrites together before any property is
    // written.
    connection.commit();

    logger.warn("analyzing history...");
    long maxHistoryTimestamp = getMaxHistoryTimestamp(connection);
    // Example: if the newest history row has timestamp 5000, "5001" is stored, so the later update
    // condition timestamp < 5001 still includes that row. An empty history table gives 0, so no
    // property is stored and history is never touched.
    if (maxHistoryTimestamp > 0) {
      backend.setProperty(MAX_HISTORY_TIMESTAMP, String.valueOf(maxHistoryTimestamp + 1));
    }

    backend.setProperty(MIGRATION_COMPLETE, "true");

    logger.warn("pre-start migration finished");
  }

  private void processStructures(Connection connection) throws SQLException {
    // FOR UPDATE together with an updatable cursor lets processStructureRow write changed data
    // back through the same result set; deleted structures are skipped.
    String sql = "SELECT data FROM structures WHERE deleted = 0 FOR UPDATE OF data";
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      rs = ps.executeQuery();
      while (rs.next()) {
        processStructureRow(rs);
      }
    } finally {
      Util.close(ps, rs);
    }
  }

  private void processStructureRow(ResultSet rs) throws SQLException {
    byte[] data = rs.getBytes(1);
    StructureBean s = BackendUtil.bytesToStructure(data);
    // Rows whose bytes do not deserialize are left as they are.
    if (s == null) {
      return;
    }
    // Rows are rewritten only when the owner or a rule actually changed, so unchanged structures
    // cause no writes.
    boolean changed = maybeUpdateStructure(s);
    if (!changed) {
      return;
    }
    data = BackendUtil.objectToBytes(s);
    rs.updateBytes(1, data);
    rs.updateRow();
  }

  private boolean maybeUpdateStructure(StructureBean s) {
    PermissionSubject owner = maybeUpdateSubject(s.getOwner());
    if (owner != null) {
      s.setOwner(owner);
    }
    List<PermissionRule> permissions = maybeUpdatePermissions(s.getPermissions());
    if (permissions != null) {
      s.setPermissions(permissions);
    }
    return owner != null || permissions != null;
  }

  /**
   * Returns null when no rule changed; otherwise returns a complete new list with each changed
   * rule in its original position. Example: for [A, B(user), C], the list is created at index 1 as
   * [A], then gets B', then C, giving [A, B', C].
   */
  private List<PermissionRule> maybeUpdatePermissions(List<PermissionRule> permissions) {
    // assume most permissions will not contain user names, so lazily initialize the list
    List<PermissionRule> result = null;
    int n = permissions.size();
    for (int i = 0; i < n; i++) {
      PermissionRule oldRule = permissions.get(i);
      PermissionRule newRule = maybeUpdatePermission(oldRule);
      if (newRule != null) {
        if (result == null) {
          result = new ArrayList<PermissionRule>(n);
          result.addAll(permissions.subList(0, i));
        }
        result.add(newRule);
      } else if (result != null) {
        result.add(oldRule);
      }
    }
    return result;
  }

  /**
   * Only SetLevel rules whose subject is a user are rebuilt, and they keep their level; every
   * other kind of rule yields null.
   */
  private PermissionRule maybeUpdatePermission(PermissionRule permission) {
    if (permission instanceof PermissionRule.SetLevel) {
      PermissionRule.SetLevel level = (PermissionRule.SetLevel) permission;
      PermissionSubject subject = maybeUpdateSubject(level.getSubject());
      if (subject != null) {
        return new PermissionRule.SetLevel(subject, level.getLevel());
      }
    }
    return null;
  }

  /**
   * Returns null for non-user subjects or when the migrated key equals the stored value; before
   * migration, the value returned by getUserKey still holds the old user name.
   */
  private PermissionSubject maybeUpdateSubject(PermissionSubject subject) {
    if (subject instanceof PermissionSubject.JiraUser) {
      PermissionSubject.JiraUser user = (PermissionSubject.JiraUser) subject;
      String userName = user.getUserKey();
      @SuppressWarnings("deprecation") String userKey = StructureUtil.migrateUserNameToUserKey(userName);
      if (!Util.equals(userName, userKey)) {
        return new PermissionSubject.JiraUser(userKey);
      }
    }
    return null;
  }

  private void processViews(Connection connection) throws SQLException {
    // Same write-back pattern as for structures, but over every view and on JSON text; a single
    // ObjectMapper is reused for all rows.
    String sql = "SELECT data FROM views FOR UPDATE OF data";
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      rs = st.executeQuery();
      ObjectMapper mapper = new ObjectMapper();
      while (rs.next()) {
        processViewRow(rs, mapper);
      }
    } finally {
      Util.close(st, rs);
    }
  }

  private void processViewRow(ResultSet rs, ObjectMapper mapper) throws SQLException {
    String data = rs.getString(1);
    StructureViewBean.Builder builder = Util.fromJson(data, StructureViewBean.Builder.class, mapper);
    boolean changed = maybeUpdateView(builder);
    if (!changed) {
      return;
    }
    data = Util.toJson(builder);
    rs.updateString(1, data);
    rs.updateRow();
  }

  private boolean maybeUpdateView(StructureViewBean.Builder builder) {
    PermissionSubject owner = maybeUpdateSubject(builder.getOwner());
    if (owner != null) {
      builder.setOwner(owner);
    }
    List<PermissionRule> permissions = maybeUpdatePermissions(builder.getPermissions());
    if (permissions != null) {
      builder.setPermissions(permissions);
    }
    return owner != null || permissions != null;
  }

  private long getMaxHistoryTimestamp(Connection connection) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      // The DERBY-PROPERTIES comment inside the SQL is a hint telling Derby to use the timestamp
      // index.
      st = connection.prepareStatement("SELECT MAX(timestamp) FROM \n" +
        " history_v2 -- DERBY-PROPERTIES index = history_v2_i_t");
      rs = st.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      // MAX over no rows is SQL NULL, which getLong reads as 0; negative values are clamped to 0.
      return Math.max(0, rs.getLong(1));
    } finally {
      Util.close(st, rs);
    }
  }

  public static boolean isHistoryMigrationNeeded(StructureBackend backend) {
    return getMaxHistoryTimestamp(backend) > 0;
  }

  private static long getMaxHistoryTimestamp(StructureBackend backend) throws DataAccessException {
    return Util.lv(backend.getProperty(MAX_HISTORY_TIMESTAMP), 0L);
  }

  /**
   * Returns false when no history work is pending or the backend is not JDBC. Returns true once
   * work was attempted, including interrupted runs and runs that threw, whose exceptions are only
   * logged.
   */
  public static boolean maybeMigrateHistory(StructureBackend backend) {
    try {
      long maxHistoryTimestamp = getMaxHistoryTimestamp(backend);
      if (maxHistoryTimestamp <= 0) {
        return false;
      }
      if (!(backend instanceof JDBCStructureBackend)) {
        logger.warn("cannot migrate history: expected JDBCStructureBackend, but got " + backend);
        return false;
      }
      return new UserNameToUserKeyMigrator()
        .maybeMigrateHistory0((JDBCStructureBackend) backend, maxHistoryTimestamp);
    } catch (Exception e) {
      logger.warn("could not migrate history: an exception occurred", e);
    }
    return true;
  }

  /**
   * Returns false only when no name needs renaming, in which case the property is cleared. If the
   * run is interrupted it still returns true but keeps the property.
   */
  private boolean maybeMigrateHistory0(JDBCStructureBackend backend, long maxHistoryTimestamp) throws SQLException, DataAccessException {
    Connection connection = backend.getConnection();

    logger.warn("checking if history migration is needed...");

    Map<String, String> renames = getHistoryMigrationMap(connection);
    if (renames == null) {
      // no users to migrate...
      backend.setProperty(MAX_HISTORY_TIMESTAMP, null);
      logger.warn("history migration is not needed");
      return false;
    }

    // The handler may run on another thread; stop() sets the flag and wakes a pending yield.
    backend.setSpeedUpHandler(new Runnable() {
      @Override
      public void run() {
        stop();
      }
    });

    if (migrateHistory(connection, renames, maxHistoryTimestamp)) {
      backend.setProperty(MAX_HISTORY_TIMESTAMP, null);
      logger.warn("history migration finished");
    }
    return true;
  }

  /**
   * @return null if no user names for migration
   */
  private Map<String, String> getHistoryMigrationMap(Connection connection) throws SQLException {
    // Created lazily, so null tells the caller there is nothing to rename.
    Map<String, String> renames = null;

    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = connection.prepareStatement("SELECT DISTINCT username FROM \n" +
        " history_v2 -- DERBY-PROPERTIES index = history_v2_i_ut");

      rs = st.executeQuery();
      while (rs.next()) {
        String userName = rs.getString(1);
        //noinspection deprecation
        String userKey = StructureUtil.migrateUserNameToUserKey(userName);
        // Only distinct names whose migrated key differs are mapped, old name to new key.
        if (!Util.equals(userName, userKey)) {
          if (renames == null) {
            renames = new HashMap<String, String>();
          }
          renames.put(userName, userKey);
        }
      }
    } finally {
      Util.close(st, rs);
    }
    return renames;
  }

  /**
   * @return true if migration finished, false if interrupted
   */
  private boolean migrateHistory(Connection connection, Map<String, String> renames, long maxHistoryTimestamp) throws SQLException {
    // Batch size can be overridden with this system property; the default is 3000.
    int batchSize = Integer.getInteger("almworks.structure.userNameToUserKeyMigrator.history.batchSize", 3000);

    // Finds the smallest timestamp among the batchSize newest rows for one user below a bound;
    // that value becomes the lower bound of the next update window.
    PreparedStatement stFromTS = connection.prepareStatement("SELECT MIN(timestamp) FROM (SELECT timestamp FROM \n" +
      " history_v2 -- DERBY-PROPERTIES index = history_v2_i_ut \n" +
      "WHERE username = ? AND timestamp < ? ORDER BY timestamp DESC FETCH FIRST ? ROWS ONLY) T");
    // The batch size is bound once and reused for every user.
    stFromTS.setInt(3, batchSize);

    PreparedStatement stLock = connection.prepareStatement("LOCK TABLE history_v2 IN EXCLUSIVE MODE");

    PreparedStatement stUpdate = connection.prepareStatement("UPDATE history_v2 SET username = ? WHERE username = ? AND timestamp < ? AND timestamp >= ?");
    try {
      for (Map.Entry<String, String> entry : renames.entrySet()) {
        String userName = entry.getKey();
        String userKey = entry.getValue();
        logger.warn("migrating history for user " + userName + "...");
        migrateHistory(userName, userKey, maxHistoryTimestamp, connection, stFromTS, stLock, stUpdate);
        if (isStopped()) {
          logger.warn("history migration interrupted");
          return false;
        }
      }
      return true;

    } finally {
      Util.close(stFromTS, null);
      Util.close(stLock, null);
      Util.close(stUpdate, null);
    }
  }

  /**
   * Walks backward from maxHistoryTimestamp through half-open windows [fromTS, toTS). Example:
   * bound 5001 and batch 3000; if the 3000 newest matching rows start at 2000, rows with 2000 <=
   * timestamp < 5001 are updated, and the next query looks below 2000. A window can hold more than
   * batchSize rows when several rows share the boundary timestamp.
   */
  private void migrateHistory(String userName, String userKey, long maxHistoryTimestamp, Connection connection, PreparedStatement stFromTS, PreparedStatement stLock, PreparedStatement stUpdate) throws SQLException {
    long fromTS = maxHistoryTimestamp;
    long toTS = maxHistoryTimestamp;
    int totalRows = 0;

    // Name and key parameters stay fixed for the whole loop for this user.
    stFromTS.setString(1, userName);
    stUpdate.setString(1, userKey);
    stUpdate.setString(2, userName);

    while (true) {
      if (isStopped()) {
        return;
      }

      // The lock is taken again for every batch because the commit after each update releases it.
      lockTable(stLock, 1);

      if (isStopped()) {
        return;
      }

      stFromTS.setLong(2, fromTS); // next batch lies below fromTS

      ResultSet rs = null;
      try {
        rs = stFromTS.executeQuery();
        // The previous lower bound becomes this window's upper bound.
        toTS = fromTS;
        //noinspection ConstantConditions
        if (rs.next()) {
          fromTS = rs.getLong(1);
        } else {
          // The aggregate normally returns one row, NULL when nothing is left, which reads as 0; a
          // fromTS of 0 makes the final window cover everything remaining below toTS.
          fromTS = 0;
        }
      } finally {
        Util.close(null, rs);
      }

      stUpdate.setLong(3, toTS); // timestamp must be below 'to' and not below 'from'
      stUpdate.setLong(4, fromTS);

      int batchRows = stUpdate.executeUpdate();
      // Each batch is committed on its own, so batches already done stay renamed if a later batch
      // is interrupted.
      connection.commit(); // release locks

      if (batchRows == 0) {
        // no more rows to process
        return;
      }

      totalRows += batchRows;
      logger.info(totalRows + " entries migrated for user " + userName);

      // yield returns true only when the thread was interrupted; a wake-up from stop() is caught
      // by isStopped at the top of the loop.
      if (this.yield(YIELD_TIMEOUT)) { // a good chance to interrupt more promptly
        return;
      }
    }
  }

  /**
   * Retries recursively, only for the listed SQL states, and rethrows on the third failure. On
   * interruption it returns without holding the lock, and the caller then sees isStopped and
   * returns.
   */
  private void lockTable(PreparedStatement stLock, int attempt) throws SQLException {
    try {
      stLock.execute();
    } catch (SQLException e) {
      if (!LOCK_SQL_STATES.contains(e.getSQLState()) || attempt >= LOCK_ATTEMPTS) {
        throw e;
      }

      logger.warn("cannot lock history table, will retry in " + LOCK_TIMEOUT + "ms");
      if (this.yield(LOCK_TIMEOUT)) { // return on interruption
        return;
      }
      lockTable(stLock, attempt + 1);
    }
  }

  /**
   * Waits on myStopped for up to timeout milliseconds and returns false on timeout or notify. An
   * InterruptedException sets the stop flag, restores the interrupt status and returns true.
   */
  private boolean yield(long timeout) {
    synchronized (myStopped) {
      try {
        myStopped.wait(timeout);
        return false;
      } catch (InterruptedException e) {
        stop();
        Thread.currentThread().interrupt();
        return true;
      }
    }
  }

  private void stop() {
    // compareAndSet makes only the first stop() call send the notify.
    if (myStopped.compareAndSet(false, true)) {
      synchronized (myStopped) {
        myStopped.notify();
      }
    }
  }

  private boolean isStopped() {
    // A pending thread interrupt also counts as stopped.
    return myStopped.get() || Thread.currentThread().isInterrupted();
  }
}
