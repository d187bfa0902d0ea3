/*
 * Stores and reads the plugin's data through one JDBC connection: structures with their serialized
 * forests, synchronizer definitions, key-value properties, forest change history with issue and
 * project reference rows, favorites, views and their links to structures, usage statistics and
 * perspectives. Most public operations prepare their own statements, run them, close them in a
 * finally block and rethrow SQLException as DataAccessException. Nothing is committed here except
 * through commit(); cleanUp() rolls back open work and forces auto-commit off. A disposed flag
 * guarded by a lock turns speed-up, cancel and cleanup into no-ops once dispose() has run.
 * Statistics and perspective work goes through short-lived inner helper objects that use the same
 * connection.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.history.HistoryEntryType;
import com.almworks.jira.structure.history.HistoryEntryVisitor;
import com.almworks.jira.structure.history.HistoryQuery;
import com.almworks.jira.structure.services.PerspectiveBean;
import com.almworks.jira.structure.services.StoredForest;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.CancelHandle;
import com.almworks.jira.structure.util.HierarchyStreamingUtils;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.derby.impl.jdbc.EmbedConnection;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a single Connection and is not designed for concurrent use: only the disposed flag is
 * lock-guarded, while statements are prepared and run on the shared connection without further
 * coordination.
 */
class JDBCStructureBackend implements StructureBackend {
  private static final Logger logger = LoggerFactory.getLogger(JDBCStructureBackend.class);
  /**
   * Shared across all instances; each backend takes the next value once at construction, and that
   * number only appears in toString, so log lines from different connections can be told apart.
   */
  private static final AtomicInteger ourCounter = new AtomicInteger();

  private static final int MAX_INSERT_ATTEMPTS = 10;
  private static final int INITIAL_STRUCTURE_ID = 100;
  private static final int INITIAL_SYNCHRONIZER_ID = 1;

  private final Connection myConnection;
  /**
   * Guards only myDisposed; the connection itself and mySpeedUpHandler are used outside this lock.
   */
  private final Object myLock = new Object();
  private final int myNumber = ourCounter.incrementAndGet();
  private boolean myDisposed;
  /**
   * Volatile because speedUp reads it outside the lock, possibly from a thread other than the one
   * that set it.
   */
  private volatile Runnable mySpeedUpHandler;

  public JDBCStructureBackend(Connection connection) {
    myConnection = connection;
  }

  Connection getConnection() {
    return myConnection;
  }

  /**
   * Checks the disposed flag under the lock but runs the handler after releasing it, so a slow
   * handler never blocks dispose or the other lock users. ThreadDeath is rethrown so thread
   * termination still works; any other throwable from the handler is only logged.
   */
  public void speedUp() {
    synchronized (myLock) {
      if (myDisposed)
        return;
    }
    Runnable handler = mySpeedUpHandler;
    if (handler != null) {
      try {
        handler.run();
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error("cannot speed up", e);
      }
    }
  }

  @Override
  public void setSpeedUpHandler(Runnable speedUpHandler) {
    synchronized (myLock) {
      if (myDisposed)
        return;
    }
    mySpeedUpHandler = speedUpHandler;
  }

  @Override
  public void cancel() {
    synchronized (myLock) {
      if (myDisposed)
        return;
    }
    if (myConnection instanceof EmbedConnection) {
      try {
        ((EmbedConnection) myConnection).cancelRunningStatement();
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public String toString() {
    return "structure.Connection#" + myNumber;
  }

  /**
   * Fails with SQLException after dispose; otherwise delegates the schema check to Schema, passing
   * this backend.
   */
  public void verifySchema() throws SQLException {
    checkDisposed();
    Schema.verifySchema(this);
  }

  public void commit() throws SQLException {
    checkDisposed();
    myConnection.commit();
  }

  /**
   * Turns use-after-dispose into a SQLException, which callers of verifySchema and commit see
   * directly.
   */
  private void checkDisposed() throws SQLException {
    synchronized (myLock) {
      if (myDisposed)
        throw new SQLException(this + " disposed");
    }
  }

  public boolean checkIntegrity() {
    return JDBCStructureBackendManager.checkIntegrity(myConnection);
  }

  /**
   * Returns null when no structures row has this id, which saveForest reads as a missing
   * structure; otherwise Schema reads the fversion column of the current row.
   */
  private Integer getVersion(long structureId) {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("SELECT fversion FROM structures WHERE id = ?");
      st.setLong(1, structureId);
      rs = st.executeQuery();
      return rs.next() ? Schema.getVersion(rs, structureId) : null;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  /**
   * cleanUp runs first, while the flag is still false, so pending work is rolled back before the
   * connection is closed. The flag is then set under the lock; a second call finds cleanUp a no-op
   * and returns before closing again.
   */
  public void dispose() {
    cleanUp();
    synchronized (myLock) {
      if (myDisposed)
        return;
      myDisposed = true;
    }
    try {
      myConnection.close();
    } catch (SQLException e) {
      logger.warn(this + ": error disposing connection", e);
    }
  }

  /**
   * Prepares the connection for reuse: clears the speed-up handler, rolls back anything
   * uncommitted and makes sure auto-commit is off. Finding auto-commit on is logged as an error
   * with a stack trace so the caller that enabled it can be found. SQL failures here are only
   * logged.
   */
  public void cleanUp() {
    synchronized (myLock) {
      if (myDisposed)
        return;
    }
    mySpeedUpHandler = null;
    try {
      myConnection.rollback();
    } catch (SQLException e) {
      logger.info(this + "", e);
    }
    try {
      if (myConnection.getAutoCommit()) {
        logger.error(this + ": connection is set to auto-commit", new IllegalStateException());
        myConnection.setAutoCommit(false);
      }
    } catch (SQLException e) {
      logger.info(this + "", e);
    }
  }

  @Override
  public Long createStructure(StructureBean s) {
    Long givenId = s.getId();
    // Zero or negative ids count as "no id" and lead to automatic assignment.
    if (givenId != null && givenId <= 0) {
      givenId = null;
    }
    int id;
    if (givenId != null) {
      deleteStructure(givenId, true);
      id = (int) (long) givenId;
    } else {
      id = getNextStructureId();
    }
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("INSERT INTO structures (id, name, data, fversion) VALUES (?, ?, ?, 1)");
      SQLException last = null;
      for (int i=0; i<MAX_INSERT_ATTEMPTS; i++) {
        try {
          st.setInt(1, id);
          st.setString(2, normalizeName(s.getName()));
          // The bean's id is set before serializing so the stored bytes carry the id actually
          // used; on a retry both the id and the bytes are rewritten.
          s.setId((long) id);
          st.setBytes(3, BackendUtil.objectToBytes(s));
          st.executeUpdate();
          return (long) id;
        } catch (SQLException e) {
          // Only auto-assigned ids are retried; for a given id the exception escapes and becomes a
          // DataAccessException.
          if (givenId == null && BackendUtil.isConstraintViolationException(e)) {
            last = e;
            id++;
            continue;
          }
          throw e;
        }
      }
      throw new DataAccessException("cannot create structure: insert fails " + MAX_INSERT_ATTEMPTS + " times", last);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  /**
   * Keeps names within 255 characters; e.g. a 300-character name keeps its first 255 characters.
   * The value returned by Util.nn is what gets measured.
   */
  private static String normalizeName(String name) {
    name = Util.nn(name);
    if (name.length() > 255) {
      name = name.substring(0, 255);
    }
    return name;
  }

  @Override
  public boolean updateStructure(StructureBean s) {
    Long structureId = s.getId();
    if (structureId == null || structureId <= 0) {
      throw new IllegalArgumentException("cannot create structure without ID");
    }
    int id = (int) (long) structureId;
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement(
        "UPDATE structures SET name = ?, data = ? WHERE id = ?");
      st.setString(1, Util.nn(s.getName()));
      st.setBytes(2, BackendUtil.objectToBytes(s));
      st.setInt(3, id);
      int r = st.executeUpdate();
      return r == 1;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public boolean deleteStructure(Long structureId, boolean forRealz) {
    if (structureId == null)
      return false;
    int id = (int) (long) structureId;
    PreparedStatement st = null;
    try {
      try {
        String sql = forRealz ? "DELETE FROM structures WHERE id = ?" : "UPDATE structures SET deleted = 1 WHERE id = ?";
        st = myConnection.prepareStatement(sql);
        st.setInt(1, id);
        boolean affected = st.executeUpdate() == 1;
        if (forRealz && affected) {
          // The first statement is closed and st set to null before preparing the second, so if
          // that prepare throws, the finally block does not close the same statement twice.
          Util.close(st, null);
          st = null;
          st = myConnection.prepareStatement("DELETE FROM syncs WHERE structureId = ?");
          st.setInt(1, id);
          st.executeUpdate();
        }
        return affected;
      } catch (SQLException e) {
        throw new DataAccessException(e);
      }
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public int deleteAllStructures() {
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("DELETE FROM structures");
      return st.executeUpdate();
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  private int getNextStructureId() {
    return getNextId("structures", "id", INITIAL_STRUCTURE_ID);
  }

  private int getNextSynchronizerId() {
    return getNextId("syncs", "id", INITIAL_SYNCHRONIZER_ID);
  }

  private int getNextViewId() {
    return getNextId("views", "id", INITIAL_STRUCTURE_ID);
  }

  /**
   * The aggregate query always yields one row, so the result comes from the max expression: a max
   * of 141 gives 142, and an empty table gives SQL NULL, which getInt reads as 0, giving max(100,
   * 1) = 100. The result is never below INITIAL_STRUCTURE_ID, whatever startingId is.
   */
  private int getNextId(final String tableName, final String columnName, final int startingId)
  {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      // WITH UR is Derby's uncommitted-read clause, so the max also counts rows inserted by
      // transactions that have not committed yet; concurrent callers can still get the same value,
      // which is why the create methods retry on constraint violations.
      st = myConnection.prepareStatement("SELECT max(" + columnName + ") FROM " + tableName + " WITH UR");
      rs = st.executeQuery();
      if (!rs.next())
        return startingId;
      int v = rs.getInt(1);
      return Math.max(INITIAL_STRUCTURE_ID, v + 1);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public List<StructureBackend.FullStructureData> loadStructures() {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      try {
        BackendUtil.executeSQL(myConnection, "LOCK TABLE structures IN SHARE MODE"); // prevent "ghost read"
        st = myConnection.prepareStatement("SELECT id, data, fversion, forest FROM structures " +
          "WHERE deleted = 0 " +
          "ORDER BY id");
        ArrayList<StructureBackend.FullStructureData> r = new ArrayList<StructureBackend.FullStructureData>();
        rs = st.executeQuery();
        while (rs.next()) {
          long id = rs.getInt(1);
          if (id == 0)
            continue;
          byte[] data = rs.getBytes(2);
          StructureBean s = BackendUtil.bytesToStructure(data);
          if (s == null) {
            logger.warn(this + " failed to deserialize structure " + id);
            continue;
          }
          s.setId(id);
          StoredForest forest = Schema.getForest(rs, id);
          r.add(new StructureBackend.FullStructureData(s, forest));
        }
        return r;
      } catch (SQLException e) {
        throw new DataAccessException(e);
      }
    } finally {
      Util.close(st, rs);
      // Runs even when reading fails, after all rows have been deserialized.
      BackendUtil.clearUnmarshaller();
    }
  }

  @Override
  public long restoreStructure(FullStructureData data) {
    if (data == null)
      return 0;
    if (data.structure == null)
      throw new IllegalArgumentException("null structure");
    if (data.forest == null)
      throw new IllegalArgumentException("null forest");

    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("INSERT INTO structures (id, name, data, fversion, forest) " +
        "VALUES (?, ?, ?, ?, ?)");
      Long id = data.structure.getId();
      int intId = id == null || id == 0 ? getNextStructureId() : Util.toInt(id);
      st.setInt(1, intId);
      st.setString(2, normalizeName(data.structure.getName()));
      st.setBytes(3, BackendUtil.objectToBytes(data.structure));
      st.setInt(4, data.forest.getVersion());
      st.setBytes(5, HierarchyStreamingUtils.forestToBytes(data.forest.getForest()));
      st.executeUpdate();
      return intId;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public int saveForest(StoredForest forest, int oldVersion) {
    if (forest == null)
      return 0;

    long structureId = forest.getStructureId();
    Integer version = getVersion(structureId);
    if (version == null) {
      logger.error("cannot save changes to missing structure [" + structureId + "]");
      return 0;
    }
    int newVersion = forest.getVersion();
    // If the forest's version does not move past the stored one, the same step size is applied to
    // the stored version instead: stored 10, forest version 8 and oldVersion 6 give 10 + (8 - 6) =
    // 12.
    if (newVersion <= version) {
      logger.warn("structure " + structureId + " inconsistent forest version update: " + version + " " + newVersion);
      newVersion = version + (newVersion - oldVersion);
    }

    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("UPDATE structures SET fversion = ?, forest = ? WHERE id = ?");
      st.setInt(1, newVersion);
      st.setBytes(2, HierarchyStreamingUtils.forestToBytes(forest.getForest()));
      st.setLong(3, structureId);
      int affected = st.executeUpdate();
      // Checked only when assertions are enabled; otherwise an update of zero rows goes unnoticed
      // and newVersion is still returned.
      assert affected == 1 : structureId + " " + affected;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
    return newVersion;
  }

  @Nullable
  @Override
  public StoredForest loadForest(Long structure) {
    if (structure == null || structure <= 0)
      return null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("SELECT fversion, forest FROM structures WHERE id = ?");
      st.setLong(1, structure);
      rs = st.executeQuery();
      if (!rs.next())
        return null;
      return Schema.getForest(rs, structure);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public void setForestVersion(Long structure, Integer version) {
    if (structure == null || structure <= 0 || version == null || version <= 0)
      return;
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("UPDATE structures SET fversion = ? WHERE id = ?");
      st.setInt(1, version);
      st.setLong(2, structure);
      st.executeUpdate();
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public Map<String, String> getProperties() {
    return getProperties0("props");
  }

  @Override
  public Map<String, String> getLargeProperties() {
    return getProperties0("lprops");
  }

  /**
   * Builds a map of every property in the given table, leaving out rows whose key or value is
   * null. The table name is concatenated into the SQL and comes only from the two public getters.
   */
  private Map<String, String> getProperties0(String tableName) {
    HashMap<String, String> r = new HashMap<String, String>();
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("SELECT pkey, pvalue FROM " + tableName);
      rs = st.executeQuery();
      while (rs.next()) {
        String key = rs.getString(1);
        String value = rs.getString(2);
        if (key != null && value != null)
          r.put(key, value);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
    return r;
  }

  @Override
  public String getProperty(String key) {
    return getProperty0(key, "props");
  }

  @Override
  public String getLargeProperty(String key) {
    return getProperty0(key, "lprops");
  }

  /**
   * A null or empty key returns null without a query; an absent key also returns null, while a
   * present row returns its value passed through Util.nn.
   */
  private String getProperty0(String key, String tableName) {
    if (key == null || key.length() == 0)
      return null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("SELECT pvalue FROM " + tableName + " WHERE pkey = ?");
      st.setString(1, key);
      rs = st.executeQuery();
      return rs.next() ? Util.nn(rs.getString(1)) : null;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  public boolean isReadOnly() throws SQLException {
    return myConnection.isReadOnly();
  }

  @Override
  public void setProperty(String key, String value) {
    setProperty0(key, value, "props");
  }

  @Override
  public boolean setLargeProperty(String key, String value) {
    return setProperty0(key, value, "lprops");
  }

  /**
   * Null value means delete. Otherwise this is an update-then-insert upsert: the UPDATE is tried
   * first and the INSERT only when no row matched. Returns false for a null or empty key.
   */
  private boolean setProperty0(String key, String value, String tableName) {
    if (key == null || key.length() == 0)
      return false;
    if (value == null)
      return removeProperty(key, tableName);
    if (updateProperty(key, value, tableName))
      return true;
    return insertProperty(key, value, tableName);
  }

  @Override
  public Map<Long, SynchronizerDefinition> loadSynchronizers() {
    PreparedStatement st = null;
    ResultSet rs = null;
    HashMap<Long, SynchronizerDefinition> r = new HashMap<Long, SynchronizerDefinition>();
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE syncs IN SHARE MODE"); // prevent "ghost read"
      st = myConnection.prepareStatement("SELECT id, structureId, moduleKey, autosyncEnabled, username, params " +
        "FROM syncs");
      rs = st.executeQuery();
      while (rs.next()) {
        long id = rs.getInt(1);
        SynchronizerDefinition d = new SynchronizerDefinition()
          .setInstanceId(id)
          .setStructureId(rs.getInt(2))
          .setModuleKey(rs.getString(3))
          .setAutosyncEnabled(rs.getInt(4) > 0)
          .setUserKey(rs.getString(5))
          .setParameters(rs.getBytes(6));
        r.put(id, d);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
    return r;
  }

  @Override
  public Long createSynchronizer(SynchronizerDefinition definition) {
    int id = getNextSynchronizerId();
    PreparedStatement st = null;
    try {
      st = prepareInsertSynchronizer();
      SQLException last = null;
      for (int i=0; i<MAX_INSERT_ATTEMPTS; i++) {
        try {
          setInsertSynchronizerParameters(st, id, definition);
          st.executeUpdate();
          return (long) id;
        } catch (SQLException e) {
          if (BackendUtil.isConstraintViolationException(e)) {
            last = e;
            id++;
          } else {
            throw e;
          }
        }
      }
      throw new DataAccessException("cannot create synchronizer: insert fails " + MAX_INSERT_ATTEMPTS + " times", last);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public long restoreSynchronizer(SynchronizerDefinition definition) {
    if (definition == null)
      return 0;
    long id = definition.getInstanceId();
    if (id == 0)
      id = getNextSynchronizerId();
    PreparedStatement st = null;
    try {
      st = prepareInsertSynchronizer();
      setInsertSynchronizerParameters(st, Util.toInt(id), definition);
      st.executeUpdate();
      return id;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  private PreparedStatement prepareInsertSynchronizer() throws SQLException {
    return myConnection.prepareStatement("INSERT INTO syncs (id, structureId, moduleKey, autosyncEnabled, username, params) " +
      "VALUES (?, ?, ?, ?, ?, ?)");
  }

  /**
   * Parameter positions follow the column order of the INSERT prepared in
   * prepareInsertSynchronizer, so both must change together.
   */
  private void setInsertSynchronizerParameters(PreparedStatement st, int id, SynchronizerDefinition definition) throws SQLException {
    st.setInt(1, id);
    st.setInt(2, Util.toInt(definition.getStructureId()));
    st.setString(3, definition.getModuleKey());
    st.setInt(4, definition.isAutosyncEnabled() ? 1 : 0);
    st.setString(5, definition.getUserKey());
    st.setBytes(6, definition.getParameters());
  }

  @Override
  public boolean updateSynchronizer(SynchronizerDefinition definition) {
    int id = (int) definition.getInstanceId();
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("UPDATE syncs " +
        "SET structureId = ?, moduleKey = ?, autosyncEnabled = ?, username = ?, params = ? WHERE id = ?");
      st.setInt(1, Util.toInt(definition.getStructureId()));
      st.setString(2, definition.getModuleKey());
      st.setInt(3, definition.isAutosyncEnabled() ? 1 : 0);
      st.setString(4, definition.getUserKey());
      st.setBytes(5, definition.getParameters());
      st.setInt(6, id);
      return st.executeUpdate() == 1;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public boolean deleteSynchronizer(Long synchronizerId) {
    if (synchronizerId == null)
      return false;
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("DELETE FROM syncs WHERE id = ?");
      st.setLong(1, synchronizerId);
      if (st.executeUpdate() == 1) {
        clearHistoryLinksToSynchronizer(synchronizerId);
        return true;
      }
      return false;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  /**
   * Rewrites the history link to -1 rather than NULL; setSynchronizer stores NULL when there was
   * no synchronizer, so the two cases stay distinguishable. A failure here is logged only, so the
   * deletion in deleteSynchronizer still counts.
   */
  private void clearHistoryLinksToSynchronizer(long synchronizerId) {
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("UPDATE history_v2 SET synchronizer = -1 WHERE synchronizer = ?");
      st.setLong(1, synchronizerId);
      st.executeUpdate();
    } catch (SQLException e) {
      logger.warn("Error clearing history links to synchronizer", e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public int deleteAllSynchronizers() {
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("DELETE FROM syncs");
      int result = st.executeUpdate();
      if (result > 0) {
        clearHistoryLinksToAllSynchronizers();
      }
      return result;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  private void clearHistoryLinksToAllSynchronizers() {
    PreparedStatement st = null;
    try {
      // Also matches rows already set to -1, which leaves them unchanged.
      st = myConnection.prepareStatement("UPDATE history_v2 SET synchronizer = -1 WHERE synchronizer IS NOT NULL");
      st.executeUpdate();
    } catch (SQLException e) {
      logger.warn("Error clearing history links to synchronizers", e);
    } finally {
      Util.close(st, null);
    }
  }

  /**
   * Returns true when the insert added a row; a duplicate key surfaces as DataAccessException,
   * which setProperty0 avoids by updating first.
   */
  private boolean insertProperty(String key, String value, String tableName) {
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("INSERT INTO " + tableName + " (pkey, pvalue) VALUES (?, ?)");
      st.setString(1, key);
      st.setString(2, value);
      int updated = st.executeUpdate();
      return updated > 0;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  private boolean updateProperty(String key, String value, String tableName) {
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("UPDATE " + tableName + " SET pvalue = ? WHERE pkey = ?");
      st.setString(1, value);
      st.setString(2, key);
      int updated = st.executeUpdate();
      return updated > 0;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  private boolean removeProperty(String key, String tableName) {
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("DELETE FROM " + tableName + " WHERE pkey = ?");
      st.setString(1, key);
      int updated = st.executeUpdate();
      return updated > 0;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  /**
   * Formats the result of an arbitrary query as a text table for diagnostics: a header row, a dash
   * row, then one row per record. Cells are shown as <null> or cut to 20 characters plus "...",
   * and each column is as wide as its longest label or cell; e.g. a 25-character value is shown as
   * 23 characters. An empty result gives an empty string.
   */
  public String debug(String sql) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement(sql);
      rs = st.executeQuery();
      if (!rs.next())
        return "";
      ResultSetMetaData rsm = rs.getMetaData();
      int columns = rsm.getColumnCount();
      if (columns == 0)
        return "";
      // wide enough to hold header
      int[] widths = new int[columns];
      String[] columnNames = new String[columns];
      for (int i=0; i<columns; i++) {
        columnNames[i] = String.valueOf(rsm.getColumnLabel(i + 1));
        widths[i] = columnNames[i].length();
      }
      List<String> cells = new ArrayList<String>();
      // Cells are kept in one flat list in row order, so in the output loop i % columns recovers
      // the column and a new line starts at every multiple of columns.
      do {
        for (int i=0; i<columns; i++) {
          String v = rs.getString(i + 1);
          if (v == null) v = "<null>";
          if (v.length() > 20)
            v = v.substring(0, 20) + "...";
          cells.add(v);
          widths[i] = Math.max(widths[i], v.length());
        }
      } while (rs.next());
      StringBuilder buf = new StringBuilder();
      buf.append('|');
      for (int i=0; i<columns; i++) {
        appendW(buf, columnNames[i], widths[i], ' ');
        buf.append('|');
      }
      buf.append("\n|");
      for (int i=0; i<columns; i++) {
        appendW(buf, "", widths[i], '-');
        buf.append('|');
      }
      for (int i=0; i<cells.size(); i++) {
        if (i % columns == 0) {
          buf.append("\n|");
        }
        appendW(buf, cells.get(i), widths[i % columns], ' ');
        buf.append('|');
      }
      return buf.toString();
    } finally {
      Util.close(st, rs);
    }
  }

  /**
   * Pads what with filler up to width; a string already at or over width is appended unchanged.
   */
  private static void appendW(StringBuilder buf, String what, int width, char filler) {
    buf.append(what);
    for (int i=what.length(); i<width; i++) buf.append(filler);
  }

  @Override
  public void saveHistory(long structure, int newVersion, long timestamp, String userKey, Long synchronizer,
    List<ForestOp> newRecords, BulkIssueProjectResolver resolver)
  {
    PreparedStatement hst = null;
    PreparedStatement ist = null;
    PreparedStatement pst = null;
    try {
      hst = prepareHistoryInsert();
      ist = prepareHistoryIssuesInsert();
      pst = prepareHistoryProjectsInsert();
      // Operations get consecutive versions ending at newVersion: with newVersion 15 and 3 records
      // the rows get versions 13, 14 and 15.
      int version = newVersion - newRecords.size();
      setUserKey(hst, userKey);
      setSynchronizer(hst, synchronizer);
      setTimestamp(hst, timestamp);
      setReferencedHistoryTableTimestamp(ist, timestamp);
      setReferencedHistoryTableTimestamp(pst, timestamp);

      for (ForestOp o : newRecords) {
        version++;
        setStructureVersion(hst, structure, version);
        LongList issues;
        if (o instanceof ForestOp.Move)
          issues = setMoveOp((ForestOp.Move) o, hst);
        else if (o instanceof ForestOp.Remove)
          issues = setRemoveOp((ForestOp.Remove) o, hst);
        else if (o instanceof ForestOp.Add)
          issues = setAddOp((ForestOp.Add) o, hst);
        else {
          logger.warn("Unknown ForestOp type: " + o);
          // The version has already been incremented, so the skipped operation's version number is
          // left without a history row.
          continue;
        }
        // Projects are resolved from the operation's issues so the history row can be found later
        // by project as well as by issue.
        LongList projects = resolver.getUniqueProjectIdList(issues);
        setHistoryRecordFlags(hst, issues, projects);
        hst.executeUpdate();
        // Reference rows need the generated hid; if it cannot be read, the history row stays
        // without references and only a warning is logged.
        int hid = getGeneratedIntKey(hst);
        if (hid > 0) {
          insertReferences(hid, issues, ist);
          insertReferences(hid, projects, pst);
        } else {
          logger.warn("cannot retrieve structure history id after insertion (" + structure + ":" + version);
        }
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(hst, null);
      Util.close(ist, null);
      Util.close(pst, null);
    }
  }

  /**
   * Sets a flag bit when the matching reference list is null or empty, so reindexHistory can
   * rebuild those references later; e.g. issues present but no projects gives flags = 2, and
   * neither gives 3.
   */
  private void setHistoryRecordFlags(PreparedStatement hst, LongList issues, LongList projects) throws SQLException {
    short flags = 0;
    // bit 1: issue references need reindexing, bit 2: project references need reindexing
    if (issues == null || issues.isEmpty()) flags |= 1;
    if (projects == null || projects.isEmpty()) flags |= 2;
    hst.setShort(13, flags);
  }

  /**
   * Parameter 2 is the timestamp column of both reference tables; it is set once per history row
   * and kept across the per-entity inserts.
   */
  private void setReferencedHistoryTableTimestamp(PreparedStatement ist, long timestamp) throws SQLException {
    ist.setLong(2, timestamp);
  }

  private PreparedStatement prepareHistoryProjectsInsert() throws SQLException {
    return myConnection.prepareStatement("INSERT INTO history_v2_projects (project, timestamp, hid) VALUES (?, ?, ?)");
  }

  private PreparedStatement prepareHistoryIssuesInsert() throws SQLException {
    return myConnection.prepareStatement("INSERT INTO history_v2_issues (issue, timestamp, hid) VALUES (?, ?, ?)");
  }

  private PreparedStatement prepareHistoryProjectsDelete() throws SQLException {
    return myConnection.prepareStatement("DELETE FROM history_v2_projects WHERE hid = ?");
  }

  private PreparedStatement prepareHistoryIssuesDelete() throws SQLException {
    return myConnection.prepareStatement("DELETE FROM history_v2_issues WHERE hid = ?");
  }

  /**
   * Inserts one reference row per entity with the same hid (parameter 3) and the timestamp already
   * set at parameter 2. Nothing happens for a non-positive hid or an empty list, and SQL errors
   * are logged rather than thrown, so a failed reference never fails the history write.
   */
  private void insertReferences(int hid, LongList entities, PreparedStatement st) {
    try {
      if (hid <= 0 || entities == null || entities.isEmpty()) return;
      st.setInt(3, hid);
      for (LongIterator ii : entities) {
        st.setLong(1, ii.value());
        st.executeUpdate();
      }
    } catch (SQLException e) {
      logger.warn("cannot insert reference to structure history", e);
    }
  }

  /**
   * Removes all reference rows of one history row so a following insertReferences does not create
   * duplicates.
   */
  private void deleteReferences(int hid, PreparedStatement st) throws SQLException {
    st.setInt(1, hid);
    st.executeUpdate();
  }

  /**
   * Reads the key generated by the last execution; 0 means no key was produced, which callers
   * treat as failure.
   */
  private int getGeneratedIntKey(PreparedStatement sth) throws SQLException {
    ResultSet keys = sth.getGeneratedKeys();
    try {
      if (keys == null) {
        assert false : sth;
        return 0;
      }
      if (!keys.next()) return 0;
      return keys.getInt(1);
    } finally {
      Util.close(null, keys);
    }
  }

  /**
   * Parameter positions used by the setters below: 1 structure, 2 fversion, 3 username, 4
   * synchronizer, 5 timestamp, 6 action, 7 forest, 8 pathFrom, 9 afterFrom, 10 pathTo, 11 afterTo,
   * 12 moveDirection, 13 flags. RETURN_GENERATED_KEYS is what lets getGeneratedIntKey read the new
   * hid.
   */
  private PreparedStatement prepareHistoryInsert() throws SQLException {
    return myConnection.prepareStatement("INSERT INTO history_v2 " +
      "(structure, fversion, username, synchronizer, timestamp, action, forest, pathFrom, afterFrom, pathTo, afterTo, moveDirection, flags) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
  }

  private void setStructureVersion(PreparedStatement sth, long structure, int version) throws SQLException {
    sth.setInt(1, Util.toInt(structure));
    sth.setInt(2, version);
  }

  private void setUserKey(PreparedStatement sth, String userKey) throws SQLException {
    if (userKey == null || userKey.isEmpty()) {
      sth.setNull(3, Types.VARCHAR);
    } else {
      sth.setString(3, userKey);
    }
  }

  private void setSynchronizer(PreparedStatement sth, Long synchronizer) throws SQLException {
    if (synchronizer == null || synchronizer <= 0) {
      sth.setNull(4, Types.INTEGER);
    } else {
      sth.setLong(4, synchronizer);
    }
  }

  private void setTimestamp(PreparedStatement sth, long timestamp) throws SQLException {
    sth.setLong(5, timestamp);
  }

  /**
   * An add has no origin, so the from-position is written as NULLs, and a move direction of 0 is
   * written as NULL.
   */
  private LongList setAddOp(ForestOp.Add add, PreparedStatement sth) throws SQLException {
    setType(sth, HistoryEntryType.ADD);
    LongList issues = setForest(sth, add.getAddedForest());
    setFromPosition(sth, null, 0);
    setToPosition(sth, add.getParentPath(), add.getAfter());
    setMoveDirection(sth, 0);
    return issues;
  }

  private LongList setMoveOp(ForestOp.Move move, PreparedStatement sth) throws SQLException {
    setType(sth, HistoryEntryType.MOVE);
    LongList issues = setForest(sth, move.getMovedSubtree());
    setFromPosition(sth, move.getParentPathFrom(), move.getAfterFrom());
    setToPosition(sth, move.getParentPathTo(), move.getAfter());
    setMoveDirection(sth, move.getDirection());
    return issues;
  }

  /**
   * A remove has no destination, so the to-position columns become NULL.
   */
  private LongList setRemoveOp(ForestOp.Remove remove, PreparedStatement sth) throws SQLException {
    setType(sth, HistoryEntryType.REMOVE);
    LongList issues = setForest(sth, remove.getRemovedSubtree());
    setFromPosition(sth, remove.getParentPath(), remove.getAfter());
    setToPosition(sth, null, 0);
    setMoveDirection(sth, 0);
    return issues;
  }

  /**
   * The stored action is the short code that Schema_2_0.TYPES_TO_CODES maps this type to.
   */
  private void setType(PreparedStatement sth, HistoryEntryType type) throws SQLException {
    sth.setShort(6, Schema_2_0.TYPES_TO_CODES.get(type));
  }

  /**
   * The forest is serialized into parameter 7 and its issues are returned so the caller can build
   * the reference rows.
   */
  private LongList setForest(PreparedStatement sth, Forest forest) throws SQLException {
    assert forest != null && !forest.isEmpty();
    sth.setBytes(7, HierarchyStreamingUtils.forestToBytes(forest));
    return forest.getIssues();
  }

  /**
   * A parent path is serialized as bytes, or stored as NULL when null or empty; an after value of
   * 0 or less is stored as NULL rather than 0.
   */
  private void setFromPosition(PreparedStatement sth, LongList path, long after) throws SQLException {
    setLongList(sth, path, 8);
    if (after > 0)
      sth.setLong(9, after);
    else
      sth.setNull(9, Types.BIGINT);
  }

  private void setToPosition(PreparedStatement sth, @Nullable LongList path, long after) throws SQLException {
    setLongList(sth, path, 10);
    if (after > 0)
      sth.setLong(11, after);
    else
      sth.setNull(11, Types.BIGINT);
  }

  private void setLongList(PreparedStatement sth, LongList list, int index) throws SQLException {
    if (list == null || list.isEmpty()) {
      sth.setNull(index, Types.BLOB);
    } else {
      sth.setBytes(index, HierarchyStreamingUtils.issueListToBytes(list));
    }
  }

  /**
   * Zero means no direction and is stored as NULL; any other value is narrowed to short.
   */
  private void setMoveDirection(PreparedStatement sth, int direction) throws SQLException {
    if (direction != 0)
      sth.setShort(12, (short) direction);
    else
      sth.setNull(12, Types.SMALLINT);
  }

  @Override
  public void queryVersions(long structure, int minVersion, int maxVersion, boolean descending, HistoryEntryVisitor visitor) {
    if (structure <= 0)
      return;
    List<Object> params = new ArrayList<Object>(3);
    StringBuilder b = new StringBuilder();
    b.append("SELECT h.structure, h.fversion, h.username, h.synchronizer, h.timestamp, h.action, h.forest, " +
             "h.pathFrom, h.afterFrom, h.pathTo, h.afterTo, h.moveDirection");
    // The Derby optimizer hint picks the ascending or descending index to match the requested
    // order.
    b.append("\n  FROM history_v2 h -- DERBY-PROPERTIES index = ").append(descending ? "history_v2_i_sv_d" : "history_v2_i_sv_a");
    b.append("\n  WHERE structure = ?");
    params.add(structure);
    if (minVersion > 0) {
      b.append("\n    AND fversion >= ?");
      params.add(minVersion);
    }
    if (maxVersion > 0 && maxVersion < Integer.MAX_VALUE) {
      b.append("\n    AND fversion <= ?");
      params.add(maxVersion);
    }
    b.append("\n  ORDER BY ").append(descending ? "fversion DESC" : "fversion ASC").append("\n");
    queryHistory(b.toString(), params, null, visitor);
  }

  @Override
  public boolean queryActivity(HistoryQuery query, @Nullable CancelHandle cancelHandle, HistoryEntryVisitor visitor) {
    ActivitySQL aq = new ActivitySQL(query);
    return queryHistory(aq.getSql(), aq.getParams(), cancelHandle, visitor);
  }

  /**
   * Returns true when the result was read to the end or the visitor stopped it, and false when
   * cancelled or failed. The handle is checked before executing and before each row; while the
   * query runs, cancelling the handle calls cancel() on this backend. A statement-cancelled
   * exception is the expected result of that and is not logged; done() is always called on the
   * handle.
   */
  private boolean queryHistory(String sql, List<Object> params, @Nullable CancelHandle cancelHandle, HistoryEntryVisitor visitor) {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement(sql);
      BackendUtil.setParameters(st, params);
      if (cancelHandle != null) {
        if (cancelHandle.isCancelled())
          return false;
        watchCancelHandle(cancelHandle);
      }
      rs = st.executeQuery();
      while (rs.next()) {
        if (cancelHandle != null && cancelHandle.isCancelled())
          return false;
        HistoryEntry e = Schema_2_0.getHistoryEntry(rs);
        if (!visitor.visit(e))
          break;
      }
      return true;
    } catch (SQLException e) {
      if (!BackendUtil.isStatementCancelledException(e))
        logger.error("Error querying history", e);
      return false;
    } finally {
      if (cancelHandle != null)
        cancelHandle.done();
      Util.close(st, rs);
    }
  }

  private void watchCancelHandle(CancelHandle cancelHandle) {
    cancelHandle.onCancel(new Runnable() {
      @Override
      public void run() {
        JDBCStructureBackend.this.cancel();
      }
    });
  }

  @Override
  public void restoreHistoryEntry(HistoryEntry entry, BulkIssueProjectResolver resolver) {
    PreparedStatement hst = null;
    PreparedStatement ist = null;
    PreparedStatement pst = null;
    try {
      hst = prepareHistoryInsert();
      ist = prepareHistoryIssuesInsert();
      pst = prepareHistoryProjectsInsert();
      setStructureVersion(hst, entry.structure, entry.version);
      setUserKey(hst, entry.userKey);
      setSynchronizer(hst, entry.synchronizer);
      setTimestamp(hst, entry.timestamp);
      setType(hst, entry.type);
      if (entry.forest != null) setForest(hst, entry.forest);
      else hst.setNull(7, Types.BLOB);
      setFromPosition(hst, entry.pathFrom, entry.afterFrom);
      setToPosition(hst, entry.pathTo, entry.afterTo);
      setMoveDirection(hst, entry.moveDirection);
      LongList issues = entry.forest == null ? null : entry.forest.getIssues();
      LongList projects = issues == null ? null : resolver.getUniqueProjectIdList(issues);
      setHistoryRecordFlags(hst, issues, projects);
      hst.executeUpdate();
      int hid = getGeneratedIntKey(hst);
      if (hid > 0 && entry.forest != null) {
        setReferencedHistoryTableTimestamp(ist, entry.timestamp);
        setReferencedHistoryTableTimestamp(pst, entry.timestamp);
        insertReferences(hid, issues, ist);
        insertReferences(hid, projects, pst);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(hst, null);
      Util.close(ist, null);
      Util.close(pst, null);
    }
  }

  @Override
  public void reindexHistory(BulkIssueProjectResolver resolver, AtomicBoolean shouldStop) {
    PreparedStatement hst = null;
    PreparedStatement insertProjectRefs = null;
    PreparedStatement insertIssueRefs = null;
    PreparedStatement deleteProjectRefs = null;
    PreparedStatement deleteIssueRefs = null;
    ResultSet hrs = null;
    String sql = "SELECT hid, forest, flags, timestamp FROM history_v2 " +
      "-- DERBY-PROPERTIES index = history_v2_i_f \n " +
    "WHERE flags > 0 " +
    "FOR UPDATE OF flags";
    boolean affected = false;
    try {
      hst = myConnection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      hrs = hst.executeQuery();
      while (hrs.next()) {
        // Stopping returns immediately; rows not reached keep their flags and are picked up by a
        // later run.
        if (shouldStop != null && shouldStop.get())
          return;
        short flags = hrs.getShort(3);
        boolean reindexIssues = (flags & 1) != 0;
        boolean reindexProjects = (flags & 2) != 0;
        if (!reindexIssues && !reindexProjects)
          continue;
        affected = true;
        short newFlags = flags;
        int hid = hrs.getInt(1);
        long timestamp = hrs.getLong(4);
        Forest forest = HierarchyStreamingUtils.loadForest(hrs, 2, false);
        // Rows whose forest cannot be loaded are skipped with their flags unchanged.
        if (forest == null) {
          logger.debug("bad forest in structure history, hid " + hid);
          continue;
        }
        // Issues are sorted and made unique so each issue gets one reference row and the resolver
        // receives a clean list.
        LongArray issues = new LongArray(forest.getIssues());
        issues.sortUnique();
        if (reindexIssues) {
          newFlags &= ~1;
          // Statements are prepared only the first time they are needed, so a run where nothing
          // needs one of the reference kinds never prepares it; the delete statement is prepared
          // alongside.
          if (insertIssueRefs == null) {
            insertIssueRefs = prepareHistoryIssuesInsert();
            deleteIssueRefs = prepareHistoryIssuesDelete();
          }
          setReferencedHistoryTableTimestamp(insertIssueRefs, timestamp);
          logger.info("history reindex: adding issue index on hid " + hid);
          // Deleting first makes the rebuild idempotent: references written earlier for this hid
          // are replaced, not duplicated.
          deleteReferences(hid, deleteIssueRefs);
          insertReferences(hid, issues, insertIssueRefs);
        }
        if (reindexProjects) {
          newFlags &= ~2;
          if (insertProjectRefs == null) {
            insertProjectRefs = prepareHistoryProjectsInsert();
            deleteProjectRefs = prepareHistoryProjectsDelete();
          }
          setReferencedHistoryTableTimestamp(insertProjectRefs, timestamp);
          LongList projects = resolver.getUniqueProjectIdList(issues);
          logger.info("history reindex: adding project index on hid " + hid);
          deleteReferences(hid, deleteProjectRefs);
          insertReferences(hid, projects, insertProjectRefs);
        }
        hrs.updateShort(3, newFlags);
        hrs.updateRow();
      }
      if (!affected)
        logger.info("history reindex: no entries need reindexing");
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(hst, hrs);
      Util.close(insertProjectRefs, null);
      Util.close(insertIssueRefs, null);
      Util.close(deleteProjectRefs, null);
      Util.close(deleteIssueRefs, null);
    }
  }

  @NotNull
  @Override
  public LongList readFavorites(@Nullable String userKey) {
    LongArray r = new LongArray();
    if (userKey == null || userKey.isEmpty())
      return r;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      String sql = "SELECT structure FROM favorites WHERE username = ?";
      st = myConnection.prepareStatement(sql);
      st.setString(1, userKey);
      rs = st.executeQuery();
      while (rs.next()) {
        long id = rs.getInt(1);
        r.add(id);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
    if (r.isEmpty())
      return LongList.EMPTY;
    r.sort();
    return r;
  }

  @Override
  public boolean setFavorite(long structureId, @Nullable String userKey, boolean favorite) {
    if (userKey == null || userKey.isEmpty() || structureId <= 0)
      return false;
    int id = Util.toInt(structureId);
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      String sql;
      if (favorite) {
        sql = "SELECT structure FROM favorites WHERE structure = ? AND username = ?";
        st = myConnection.prepareStatement(sql);
        st.setInt(1, id);
        st.setString(2, userKey);
        rs = st.executeQuery();
        if (rs.next())
          return false;
        // The lookup statement and result are closed and nulled before reusing the variables, so
        // the finally block closes only the INSERT statement.
        Util.close(st, rs);
        st = null;
        rs = null;
        sql = "INSERT INTO favorites (structure, username) VALUES (?, ?)";
      } else {
        sql = "DELETE FROM favorites WHERE structure = ? AND username = ?";
      }
      st = myConnection.prepareStatement(sql);
      st.setInt(1, id);
      st.setString(2, userKey);
      return st.executeUpdate() > 0;
    } catch (SQLException e) {
      if (e instanceof SQLIntegrityConstraintViolationException)
        return false;
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public Map<Long, Integer> loadPopularityMap() {
    PreparedStatement st = null;
    ResultSet rs = null;
    Map<Long, Integer> r = new HashMap<Long, Integer>();
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE favorites IN SHARE MODE"); // prevent "ghost read"
      st = myConnection.prepareStatement("SELECT structure, COUNT(username) FROM favorites " +
        "GROUP BY structure");
      rs = st.executeQuery();
      while (rs.next()) {
        long id = rs.getInt(1);
        int popularity = rs.getInt(2);
        r.put(id, popularity);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
    return r;
  }

  @Override
  public void readAllFavorites(FavoriteReadCallback callback) {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE favorites IN SHARE MODE");
      st = myConnection.prepareStatement("SELECT username, structure FROM favorites ORDER BY username");
      rs = st.executeQuery();
      String currentKey = null;
      WritableLongList currentList = new LongArray();
      while (rs.next()) {
        String key = rs.getString(1);
        if (key == null) {
          logger.error("got favorite with null userkey");
          continue;
        }
        if (!key.equals(currentKey)) {
          if (currentKey != null) {
            boolean successfullyProcessed = callback.process(currentKey, currentList);
            if (!successfullyProcessed)
              return;
          }
          currentKey = key;
          currentList = new LongArray();
        }

        long id = rs.getInt(2);
        currentList.add(id);
      }
      if (currentKey != null) {
        callback.process(currentKey, currentList);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public void restoreFavorites(Map<String, LongList> favorites) {
    if (favorites == null || favorites.isEmpty())
      return;
    PreparedStatement st = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE favorites IN EXCLUSIVE MODE");
      String sql = "INSERT INTO favorites (username, structure) VALUES (?, ?)";
      st = myConnection.prepareStatement(sql);
      for (Map.Entry<String, LongList> e : favorites.entrySet()) {
        String userKey = e.getKey();
        st.setString(1, userKey);
        for (LongIterator li : e.getValue()) {
          int id = Util.toInt(li.value());
          st.setInt(2, id);
          try {
            st.execute();
          } catch (SQLException err) {
            if (!BackendUtil.isConstraintViolationException(err))
              throw err;
            if (logger.isDebugEnabled())
              logger.debug("constraint violation restoring favorite, user=" + userKey + ", structure=" + id + " : " + err);
          }
        }
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public List<String> cleanupFavorites(La<? super String,?> userVerifier) {
    List<String> users = new ArrayList<String>();
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("SELECT DISTINCT username FROM favorites");
      rs = st.executeQuery();
      while (rs.next()) {
        String userKey = rs.getString(1);
        try {
          if (userVerifier.accepts(userKey))
            continue;
        } catch (Exception e) {
          continue;
        }
        logger.info(this + ": found nonexistent user " + userKey);
        users.add(userKey);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
    if (users.isEmpty())
      return users;
    try {
      st = myConnection.prepareStatement("DELETE FROM favorites WHERE username = ?");
      for (String userKey : users) {
        st.setString(1, userKey);
        st.executeUpdate();
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
    return users;
  }

  @Override
  public List<StructureViewBean.Builder> loadViews() {
    PreparedStatement st = null;
    ResultSet rs = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      try {
        BackendUtil.executeSQL(myConnection, "LOCK TABLE views IN SHARE MODE"); // prevent "ghost read"
        st = myConnection.prepareStatement("SELECT id, data FROM views");
        List<StructureViewBean.Builder> r = new ArrayList<StructureViewBean.Builder>();
        rs = st.executeQuery();
        while (rs.next()) {
          long id = rs.getInt(1);
          if (id == 0)
            continue;
          String data = rs.getString(2);
          StructureViewBean.Builder b = Util.<StructureViewBean.Builder>fromJson(data, StructureViewBean.Builder.class, mapper);
          if (b == null) {
            logger.warn(this + " failed to deserialize view " + id + ": " + data);
            continue;
          }
          b.setId(id);
          r.add(b);
        }
        return r;
      } catch (SQLException e) {
        throw new DataAccessException(e);
      }
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public boolean updateView(StructureViewBean.Builder bean) {
    if (bean == null)
      return false;
    int id = Util.toInt(bean.getId());
    if (id == 0)
      return false;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("UPDATE views SET data = ?, name = ? WHERE id = ?");
      String json = Util.toJson(bean);
      if (json.length() == 0) {
        logger.warn("cannot save view bean id " + id);
        return false;
      }
      st.setString(1, json);
      st.setString(2, bean.getName());
      st.setInt(3, id);
      int r = st.executeUpdate();
      return r > 0;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public ViewSettings.Builder loadAssociatedViews(Long structureId) {
    int id = Util.toInt(structureId);
    if (id == 0)
      return null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = myConnection.prepareStatement("SELECT associatedViews FROM structureViews_v2 WHERE structureId = ?");
      st.setInt(1, id);
      rs = st.executeQuery();
      if (!rs.next())
        return null;
      String data = rs.getString(1);
      return Util.fromJson(data, ViewSettings.Builder.class);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public boolean updateAssociatedViews(Long structureId, ViewSettings.Builder bean) {
    int id = Util.toInt(structureId);
    if (id == 0)
      return false;
    String json = Util.toJson(bean);
    if (json.length() == 0) {
      logger.warn("cannot save view config for structure id " + id);
      return false;
    }
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      int r;
      if (bean.isDefined()) {
        st = myConnection.prepareStatement("UPDATE structureViews_v2 SET associatedViews = ? WHERE structureId = ?");
        st.setString(1, json);
        st.setInt(2, id);
      } else {
        st = myConnection.prepareStatement("DELETE FROM structureViews_v2 WHERE structureId = ?");
        st.setInt(1, id);
      }
      r = st.executeUpdate();
      if (bean.isDefined() && r == 0) {
        Util.close(st, null);
        st = null;
        st = myConnection.prepareStatement("INSERT INTO structureViews_v2 (structureId, associatedViews) VALUES (?, ?)");
        st.setInt(1, id);
        st.setString(2, json);
        r = st.executeUpdate();
      }
      boolean updated = r > 0;
      return updated;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public ViewSettings.Builder loadDefaultAssociatedViews() {
    String prop = getLargeProperty("view.defaultAssociatedViews_v2");
    if (prop == null)
      return null;
    return Util.fromJson(prop, ViewSettings.Builder.class);
  }

  @Override
  public boolean updateDefaultAssociatedViews(ViewSettings.Builder bean) {
    String json = Util.toJson(bean);
    if (json.length() == 0)
      return false;
    return setLargeProperty("view.defaultAssociatedViews_v2", json);
  }

  @Override
  public Map<Long, String> loadAssociationMapEncoded() {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      try {
        BackendUtil.executeSQL(myConnection, "LOCK TABLE structureViews_v2 IN SHARE MODE"); // prevent "ghost read"
        st = myConnection.prepareStatement("SELECT structureId, associatedViews FROM structureViews_v2");
        rs = st.executeQuery();
        HashMap<Long, String> r = new HashMap<Long, String>();
        while (rs.next()) {
          long id = rs.getInt(1);
          String association = rs.getString(2);
          if (id == 0 || association == null)
            continue;
          r.put(id, association);
        }
        return r;
      } catch (SQLException e) {
        throw new DataAccessException(e);
      }
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public void updateAllAssociatedViews(La<ViewSettings.Builder, ViewSettings.Builder> f) {
    if (f == null)
      return;
    ObjectMapper mapper = new ObjectMapper();
    Statement st = null;
    ResultSet rs = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE structureViews_v2 IN EXCLUSIVE MODE");
      st = myConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      rs = st.executeQuery("SELECT associatedViews FROM structureViews_v2 FOR UPDATE OF associatedViews");
      while (rs.next()) {
        ViewSettings.Builder builder = Util.fromJson(rs.getString(1), ViewSettings.Builder.class, mapper);
        if (builder != null) {
          builder = f.la(builder);
          rs.updateString(1, Util.toJson(builder, mapper));
          rs.updateRow();
        }
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Nullable
  @Override
  public Map<Long, Long> restoreViews(List<StructureViewBean.Builder> views, boolean adjustIds) {
    if (views == null || views.isEmpty())
      return null;
    Map<Long, Long> mapping = adjustIds ? new HashMap<Long, Long>() : null;
    ObjectMapper mapper = new ObjectMapper();
    PreparedStatement insert = null;
    PreparedStatement select = null;
    try {
      // -1 means no fresh id has been requested yet. The first conflict fetches getNextViewId,
      // later conflicts add one; e.g. 200 then 201. Once tracking starts, larger restored ids push
      // it up so fresh ids keep clear of them.
      int maxViewId = -1;
      BackendUtil.executeSQL(myConnection, "LOCK TABLE views IN EXCLUSIVE MODE");
      insert = myConnection.prepareStatement("INSERT INTO views (id, name, data) VALUES (?, ?, ?)");
      select = myConnection.prepareStatement("SELECT data FROM views WHERE id = ?");
      for (StructureViewBean.Builder view : views) {
        if (view == null || !view.isValid())
          continue;
        long originalId = Util.nnl(view.getId());
        int usedId = Util.toInt(originalId);
        boolean updated = false;

        if (maxViewId >= 0 && usedId > maxViewId)
          maxViewId = usedId;

        insert.setInt(1, usedId);
        insert.setString(2, normalizeName(view.getName()));
        insert.setString(3, Util.toJson(view, mapper));
        try {
          updated = insert.executeUpdate() > 0;
        } catch (SQLException e) {
          if (!BackendUtil.isConstraintViolationException(e))
            throw e;
          if (!adjustIds) {
            logger.warn("failed to restore view " + view + ": " + e);
            continue;
          }
          if (hasSameSpec(usedId, view.getSpecification(), select, mapper)) {
            updated = true;
          } else {
            if (maxViewId < 0) {
              maxViewId = getNextViewId();
            } else {
              maxViewId++;
            }
            usedId = maxViewId;
            insert.setInt(1, usedId);
            // The id inside the JSON is updated along with the id column, so reloading the view
            // gives the same id.
            view.setId((long) usedId);
            insert.setString(3, Util.toJson(view, mapper));
            try {
              updated = insert.executeUpdate() > 0;
            } catch (SQLException err) {
              if (!BackendUtil.isConstraintViolationException(err))
                throw err;
              logger.warn("cannot restore view " + view, err);
            }
          }
        }
        if (updated && mapping != null)
          mapping.put(originalId, (long) usedId);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(insert, null);
      Util.close(select, null);
    }
    return mapping;
  }

  /**
   * True only when the stored view parses and both specifications are non-null and build to equal
   * values; SQL errors count as different.
   */
  private boolean hasSameSpec(int viewId, ViewSpecification.Builder spec, PreparedStatement select, ObjectMapper mapper) {
    ResultSet rs = null;
    try {
      select.setInt(1, viewId);
      rs = select.executeQuery();
      if (!rs.next())
        return false;
      String data = rs.getString(1);
      StructureViewBean.Builder b = Util.fromJson(data, StructureViewBean.Builder.class, mapper);
      if (b == null)
        return false;
      ViewSpecification.Builder existingSpec = b.getSpecification();
      return spec != null && existingSpec != null && spec.build().equals(existingSpec.build());
    } catch (SQLException e) {
      return false;
    } finally {
      Util.close(null, rs);
    }
  }

  @Override
  public void restoreViewAssociations(Map<Long, ViewSettings.Builder> map) {
    if (map == null || map.isEmpty())
      return;
    ObjectMapper mapper = new ObjectMapper();
    PreparedStatement st = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE structureViews_v2 IN EXCLUSIVE MODE");
      st = myConnection.prepareStatement("INSERT INTO structureViews_v2 (structureId, associatedViews) VALUES (?, ?)");
      for (Map.Entry<Long, ViewSettings.Builder> e : map.entrySet()) {
        try {
          int id = Util.toInt(e.getKey());
          String json = Util.toJson(e.getValue(), mapper);
          if (json.isEmpty())
            continue;
          st.setInt(1, id);
          st.setString(2, json);
          st.executeUpdate();
        } catch (SQLException sqle) {
          if (BackendUtil.isConstraintViolationException(sqle))
            continue;
          throw sqle;
        }
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public Long createView(StructureViewBean.Builder bean) {
    int id = Util.toInt(bean.getId());
    boolean idSpecified = id > 0;
    if (idSpecified) {
      deleteView((long) id);
    } else {
      id = getNextViewId();
    }
    PreparedStatement st = null;
    try {
      st = myConnection.prepareStatement("INSERT INTO views (id, name, data) VALUES (?, ?, ?)");
      SQLException last = null;
      for (int i=0; i<MAX_INSERT_ATTEMPTS; i++) {
        try {
          st.setInt(1, id);
          st.setString(2, normalizeName(bean.getName()));
          bean.setId((long) id);
          st.setString(3, Util.toJson(bean));
          st.executeUpdate();
          return (long) id;
        } catch (SQLException e) {
          if (idSpecified || !BackendUtil.isConstraintViolationException(e))
            throw e;
          last = e;
          id++;
          continue;
        }
      }
      throw new DataAccessException("cannot create structure view: insert fails " + MAX_INSERT_ATTEMPTS + " times", last);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  @Override
  public boolean deleteView(Long viewId) {
    int id = Util.toInt(viewId);
    if (id == 0)
      return false;
    PreparedStatement st = null;
    try {
      String sql = "DELETE FROM views WHERE id = ?";
      st = myConnection.prepareStatement(sql);
      st.setInt(1, id);
      return st.executeUpdate() == 1;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, null);
    }
  }

  /**
   * One instance per public call; the two statements are prepared lazily and reused across the
   * many record0 calls of one record, then closed by closeStatements.
   */
  private class Statistics {
    private PreparedStatement myUpdate;
    private PreparedStatement myInsert;

    private PreparedStatement getUpdate() throws SQLException {
      if (myUpdate == null)
        myUpdate = myConnection.prepareStatement("UPDATE statistics SET val = val + ? WHERE stat_date = ? AND stat = ? AND username = ?");
      return myUpdate;
    }

    private PreparedStatement getInsert() throws SQLException {
      if (myInsert == null)
        myInsert = myConnection.prepareStatement("INSERT INTO statistics (stat_date, stat, username, val) VALUES (?, ?, ?, ?)");
      return myInsert;
    }

    private void closeStatements() {
      Util.close(myUpdate, null);
      myUpdate = null;
      Util.close(myInsert, null);
      myInsert = null;
    }

    /**
     * Upsert for one (date, stat, user) row: the update adds val to the stored value, and only
     * when no row matched is a new row inserted with val. E.g. 3.0 recorded onto a stored 5.0
     * gives 8.0.
     */
    private void record0(Date date, String userKey, String stat, double val) throws SQLException {
      PreparedStatement update = getUpdate();
      update.setDouble(1, val);
      update.setDate(2, date);
      update.setString(3, stat);
      update.setString(4, userKey);
      if (update.executeUpdate() > 0)
        return;
      PreparedStatement insert = getInsert();
      insert.setDate(1, date);
      insert.setString(2, stat);
      insert.setString(3, userKey);
      insert.setDouble(4, val);
      insert.execute();
    }

    /**
     * Records under an exclusive table lock. A statistic without a user list is stored once under
     * the empty user key; otherwise its total count is written once per unique user. Empty or null
     * statistic names are skipped; the statements are closed whatever happens.
     */
    public void record(long timestamp, Map<String, StructureStatisticsManager.Statistic> stats) {
      Date date = new Date(timestamp);
      try {
        BackendUtil.executeSQL(myConnection, "LOCK TABLE statistics IN EXCLUSIVE MODE");
        for (Map.Entry<String, StructureStatisticsManager.Statistic> entry : stats.entrySet()) {
          String statName = entry.getKey();
          if (statName == null || statName.isEmpty())
            continue;
          StructureStatisticsManager.Statistic stat = entry.getValue();
          for (String userKey : stat.getUniqueUsersOr(Collections.singleton(""))) {
            record0(date, userKey, statName, stat.getTotalCountOr(0.0));
          }
        }
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        closeStatements();
      }
    }

    /**
     * Returns the earliest stat_date in milliseconds, or 0 when the table is empty.
     */
    public long getEarliestDate() {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = myConnection.prepareStatement("SELECT MIN(stat_date) FROM statistics " +
          "-- DERBY-PROPERTIES constraint=statistics_pk");
        rs = st.executeQuery();
        if (!rs.next())
          return 0;
        Date date = rs.getDate(1);
        return date == null ? 0 : date.getTime();
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, rs);
      }
    }

    /**
     * Empty-user rows give per-day averages: sums are divided by the number of calendar spans from
     * the earliest date to finishDate, inclusive. Non-empty user rows give distinct user counts,
     * divided by 1. Both go into one map keyed by stat name, so the second query overwrites a name
     * present in both.
     */
    public StatisticsReport getReport(long finishDate) {
      long startDate = getEarliestDate();
      if (startDate <= 0) {
        if (startDate < 0)
          logger.error("found negative earliest statistics date, " + startDate);
        return StatisticsReport.empty(finishDate);
      }
      if (finishDate < startDate) {
        logger.warn("not calculating statistics report: all statistics timestamps are greater than current time, " +
          startDate + " " +finishDate);
        return StatisticsReport.empty(finishDate);
      }
      // Whole days rounded down, plus one: a gap of 2.5 days gives 2 + 1 = 3, and a gap under one
      // day gives 1, so the divisor is never 0.
      int dayCount = (int) ((finishDate - startDate) / 86400000L) + 1;
      Map<String, Double> stats = new TreeMap<String, Double>();
      String sql = "SELECT stat, SUM(val) FROM statistics -- DERBY-PROPERTIES index=statistics_i_u\n " +
      "WHERE username = '' GROUP BY stat";
      get0(sql, dayCount, stats);
      sql = "SELECT stat, COUNT (DISTINCT username) FROM statistics WHERE username != '' GROUP BY stat";
      get0(sql, 1, stats);
      return new StatisticsReport(startDate, dayCount, stats);
    }

    /**
     * Puts each (stat, value / divisor) pair from the query into result, replacing any earlier
     * value for that stat.
     */
    private void get0(String sql, int divisor, Map<String, Double> result) {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = myConnection.prepareStatement(sql);
        rs = st.executeQuery();
        while (rs.next()) {
          String stat = rs.getString(1);
          double val = rs.getDouble(2);
          result.put(stat, val / divisor);
        }
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, rs);
      }
    }

    /**
     * Deletes rows with stat_date strictly before the given instant.
     */
    public void deleteOld(long deleteBefore) {
      PreparedStatement st = null;
      Date date = new Date(deleteBefore);
      try {
        st = myConnection.prepareStatement("DELETE FROM statistics WHERE stat_date < ?");
        st.setDate(1, date);
        st.execute();
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, null);
      }
    }
  }

  /**
   * One instance per public call. Perspective ids are random positive ints rather than sequential
   * ones.
   */
  private class Perspectives {
    public long save(long structureId, String spec) {
      PreparedStatement st = null;
      String sql = "INSERT INTO perspectives (id, structure, spec) VALUES (?, ?, ?)";
      try {
        st = myConnection.prepareStatement(sql);
        return save0(structureId, spec, st);
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, null);
      }
    }

    /**
     * Picks random ids in 1..Integer.MAX_VALUE and retries on constraint violations, up to
     * MAX_INSERT_ATTEMPTS tries. Structure and spec are bound once before the loop, because only
     * the id changes between attempts.
     */
    private int save0(long structureId, String spec, PreparedStatement st) throws SQLException {
      Random rnd = new Random();
      st.setInt(2, Util.toInt(structureId));
      st.setString(3, spec);
      int id = rnd.nextInt(Integer.MAX_VALUE) + 1;
      SQLException last = null;
      for (int i=0; i<MAX_INSERT_ATTEMPTS; i++) {
        try {
          st.setInt(1, id);
          st.executeUpdate();
          return id;
        } catch (SQLException e) {
          if (!BackendUtil.isConstraintViolationException(e))
            throw e;
          id = rnd.nextInt(Integer.MAX_VALUE) + 1;
          last = e;
        }
      }
      throw new DataAccessException("cannot save structure perspective: insert fails " + MAX_INSERT_ATTEMPTS + " times", last);
    }

    public List<PerspectiveBean> loadAll() {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        try {
          BackendUtil.executeSQL(myConnection, "LOCK TABLE perspectives IN SHARE MODE"); // prevent "ghost read"
          st = myConnection.prepareStatement("SELECT id, structure, spec FROM perspectives ORDER BY structure");
          List<PerspectiveBean> r = new ArrayList<PerspectiveBean>();
          rs = st.executeQuery();
          while (rs.next()) {
            long id = rs.getInt(1);
            long structureId = rs.getInt(2);
            String spec = rs.getString(3);
            PerspectiveBean perspective = new PerspectiveBean(id, structureId, spec);
            r.add(perspective);
          }
          return r;
        } catch (SQLException e) {
          throw new DataAccessException(e);
        }
      } finally {
        Util.close(st, rs);
      }
    }

    /**
     * Reads through an updatable cursor so, when requested, the row's last_used date is set to now
     * in the same pass; that date is what deleteUnused compares. Returns null for an unknown id.
     */
    public PerspectiveBean get(long perspectiveId, boolean updateLastUsed) {
      PreparedStatement st = null;
      ResultSet rs = null;
      String sql = "SELECT structure, spec, last_used FROM perspectives WHERE id = ? FOR UPDATE OF last_used";
      try {
        try {
          st = myConnection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
          st.setInt(1, Util.toInt(perspectiveId));
          rs = st.executeQuery();
          if (!rs.next())
            return null;
          long structureId = rs.getInt(1);
          String spec = rs.getString(2);
          PerspectiveBean perspective = new PerspectiveBean(perspectiveId, structureId, spec);
          if (updateLastUsed) {
            rs.updateDate(3, new Date(System.currentTimeMillis()));
            rs.updateRow();
          }
          return perspective;
        } catch (SQLException e) {
          throw new DataAccessException(e);
        }
      } finally {
        Util.close(st, rs);
      }
    }

    @NotNull
    public Map<Long, Long> restore(List<PerspectiveBean> perspectives, boolean adjustIds) {
      Map<Long, Long> changedIds = new HashMap<Long, Long>();
      if (perspectives == null || perspectives.isEmpty())
        return changedIds;
      PreparedStatement st = null;
      try {
        BackendUtil.executeSQL(myConnection, "LOCK TABLE perspectives IN EXCLUSIVE MODE");
        st = myConnection.prepareStatement("INSERT INTO perspectives (id, structure, spec) VALUES (?, ?, ?)");
        for (PerspectiveBean perspective : perspectives) {
          int originalId = Util.toInt(perspective.getId());
          int structureId = Util.toInt(perspective.getStructureId());
          String spec = perspective.getSpec();

          st.setInt(1, originalId);
          st.setInt(2, structureId);
          st.setString(3, spec);

          try {
            st.executeUpdate();
          } catch (SQLException e) {
            if (!BackendUtil.isConstraintViolationException(e))
              throw e;
            if (!adjustIds) {
              logger.warn("failed to restore perspective " + perspective + ": " + e);
              continue;
            }
            // Reuses the same INSERT statement; save0 rebinds structure and spec itself, so the
            // values from the failed attempt carry over correctly.
            int newId = save0(structureId, spec, st);
            changedIds.put((long) originalId, (long) newId);
          }
        }
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, null);
      }
      return changedIds;
    }

    public int getCount() {
      PreparedStatement st = null;
      ResultSet rs = null;
      String sql = "SELECT COUNT(*) FROM perspectives";
      try {
        st = myConnection.prepareStatement(sql);
        rs = st.executeQuery();
        if (!rs.next())
          return 0;
        return rs.getInt(1);
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, rs);
      }
    }

    public int deleteUnused(long deleteBefore) {
      // Returns the number of perspectives deleted. Rows with a NULL last_used never match the
      // less-than comparison in SQL, so they are kept.
      PreparedStatement st = null;
      try {
        st = myConnection.prepareStatement("DELETE FROM perspectives WHERE last_used < ?");
        st.setDate(1, new Date(deleteBefore));
        return st.executeUpdate();
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(st, null);
      }
    }
  }

  @Override
  public void recordStatistics(long timestamp, Map<String, StructureStatisticsManager.Statistic> stats) {
    new Statistics().record(timestamp, stats);
  }

  @Override
  public StatisticsReport getStatisticsReport(long now) {
    return new Statistics().getReport(now);
  }

  @Override
  public void deleteOldStatistics(long deleteBefore) {
    new Statistics().deleteOld(deleteBefore);
  }

  @Override
  public long savePerspective(long structureId, String spec) {
    return new Perspectives().save(structureId, spec);
  }

  @Override
  public PerspectiveBean getPerspective(long perspectiveId, boolean updateLastUsed) {
    return new Perspectives().get(perspectiveId, updateLastUsed);
  }

  @Override
  public List<PerspectiveBean> loadAllPerspectives() {
    return new Perspectives().loadAll();
  }

  @Override
  public int deleteUnusedPerspectives(long deleteBefore) {
    return new Perspectives().deleteUnused(deleteBefore);
  }

  @Override
  public Map<Long, Long> restorePerspectives(List<PerspectiveBean> perspectives, boolean adjustIds) {
    return new Perspectives().restore(perspectives, adjustIds);
  }

  @Override
  public int getPerspectiveCount() {
    return new Perspectives().getCount();
  }

  @Override
  public void clearDatabase() {
    try {
      BackendUtil.executeDDL(myConnection, Arrays.asList(
        "DROP TABLE history",
        "DROP TABLE structureViews"
      ), false);

      try {
        BackendUtil.executeDDL(myConnection, Arrays.asList(
          "DROP TABLE perspectives",
          "DROP TABLE history_v2_issues",
          "DROP TABLE history_v2_projects",
          "DROP TABLE history_v2",
          "DROP TABLE statistics",
          "DROP TABLE favorites",
          "DROP TABLE lprops",
          "DROP TABLE structureViews_v2",
          "DROP TABLE views",
          "DROP TABLE syncs",
          "DROP TABLE structures",
          "DROP TABLE props"
        ));
      } catch (SQLException e) {
        logger.warn(this + ": not all Structure tables could be dropped, database schema might be inconsistent!");
      }
      try {
        myConnection.commit();
      } catch (SQLException ignored) {
      }
      Schema.verifySchema(this);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    }
  }
}
