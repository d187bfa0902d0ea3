/*
 * Reads a Structure 2.x database through one JDBC connection: structures with their forests,
 * properties, synchronizers, favorites, views, view associations, perspectives and history, and it
 * can drop all of its tables. Most loaders first take a share lock on their table, run one query,
 * map the rows into beans, turn any SQLException into a DataAccessException and close the
 * statement and result set in finally. A lock object guards the disposed flag. dispose rolls back
 * through cleanUp and then closes the connection, and commit fails once the backend is disposed.
 * cancel, and the cancel-handle watcher, stop a running Derby statement so that a long history
 * read can be aborted from another thread.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.integers.LongArray;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntryVisitor;
import com.almworks.jira.structure.util.CancelHandle;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.derby.impl.jdbc.EmbedConnection;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCStructureBackend implements StructureBackend {

  private static final Logger logger = LoggerFactory.getLogger(JDBCStructureBackend.class);
  /**
   * Shared across all instances to give each backend a sequence number, which toString puts into
   * log and exception messages.
   */
  private static final AtomicInteger ourCounter = new AtomicInteger();

  private final Connection myConnection;
  /**
   * Held only while reading or setting myDisposed, not during the connection calls that follow the
   * check.
   */
  private final Object myLock = new Object();
  private final int myNumber = ourCounter.incrementAndGet();
  private boolean myDisposed;
  /**
   * Volatile because speedUp may read it from another thread. cleanUp resets it to null.
   */
  private volatile Runnable mySpeedUpHandler;

  public JDBCStructureBackend(Connection connection) {
    myConnection = connection;
  }

  Connection getConnection() {
    return myConnection;
  }

  /**
   * Does nothing once disposed. Errors from the handler are logged and swallowed, except
   * ThreadDeath, which is rethrown so that stopping the thread still works.
   */
  public void speedUp() {
    synchronized (myLock) {
      if (myDisposed)
        return;
    }
    // Read once into a local, so that a concurrent cleanUp nulling the field between the null
    // check and run cannot cause a NullPointerException.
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
  public void cancel() {
    synchronized (myLock) {
      if (myDisposed)
        return;
    }
    // Only an embedded Derby connection can cancel its running statement. For any other connection
    // type this call does nothing, and failures are ignored because the statement may already have
    // finished.
    if (myConnection instanceof EmbedConnection) {
      try {
        ((EmbedConnection) myConnection).cancelRunningStatement();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  @Override
  public String toString() {
    return "structure.Connection#" + myNumber;
  }

  public void commit() throws SQLException {
    checkDisposed();
    myConnection.commit();
  }

  private void checkDisposed() throws SQLException {
    synchronized (myLock) {
      if (myDisposed)
        throw new SQLException(this + " disposed");
    }
  }

  /**
   * cleanUp runs first, while the flag is still false, so pending work is rolled back before
   * close. A second dispose returns at both flag checks and does not close again.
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
   * Rolls back uncommitted work and drops the speed-up handler, leaving the connection ready for
   * reuse. If auto-commit is found on, an error is logged with a fresh stack trace and auto-commit
   * is switched off, because the LOCK TABLE statements and commit rely on an explicit transaction.
   * SQL failures here are logged only.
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
  public boolean isSchema28Present() {
    try {
      BackendUtil.executeSQL(myConnection, "SELECT COUNT(*) FROM structureViews_v2");
      return true;
    } catch (SQLException e) {
      logger.debug("structure 2.x database test: table structureViews_v2 is not found", e);
      return false;
    }
  }

  @Override
  public List<FullStructureData> loadStructures() {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      // A Derby table lock lasts until the transaction ends, so concurrent writers stay blocked
      // until the caller commits or rolls back.
      BackendUtil.executeSQL(myConnection, "LOCK TABLE structures IN SHARE MODE");
      statement = myConnection
              .prepareStatement("SELECT id, data, fversion, forest FROM structures WHERE deleted = 0 ORDER BY id");
      ArrayList<FullStructureData> result = new ArrayList<FullStructureData>();
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        // The id is read as an int and widened. Rows with id 0 are skipped, and so are rows whose
        // data does not deserialize (with a warning), so the list can be shorter than the row
        // count.
        long id = resultSet.getInt(1);
        if (id == 0)
          continue;
        byte[] data = resultSet.getBytes(2);
        StructureBean s = BackendUtil.bytesToStructure(data);
        if (s == null) {
          logger.warn(this + " failed to deserialize structure " + id);
          continue;
        }
        s.setId(id);
        // Passes the current row, which carries the fversion and forest columns, together with the
        // id.
        StoredForest2x forest = Schema.getForest(resultSet, id);
        result.add(new FullStructureData(s, forest));
      }
      return result;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
      // Sits in finally so that it runs after both success and failure.
      BackendUtil.clearUnmarshaller();
    }
  }

  @Override
  @Nullable
  public StoredForest2x loadForest(Long structure) {
    // A null, zero or negative id returns null without a query, and so does an id with no row.
    // Unlike loadStructures, rows marked deleted are not filtered out here.
    if (structure != null && structure > 0) {
      PreparedStatement statement = null;
      ResultSet resultSet = null;
      try {
        statement = myConnection.prepareStatement("SELECT fversion, forest FROM structures WHERE id = ?");
        statement.setLong(1, structure);
        resultSet = statement.executeQuery();
        if (!resultSet.next())
          return null;
        return Schema.getForest(resultSet, structure);
      } catch (SQLException e) {
        throw new DataAccessException(e);
      } finally {
        Util.close(statement, resultSet);
      }
    } else
      return null;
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
   * The table name is concatenated into the SQL and comes only from the "props" and "lprops"
   * constants in the two callers. Rows with a null key or value are dropped, and a repeated key
   * keeps the last value read.
   */
  private Map<String, String> getProperties0(String tableName) {
    HashMap<String, String> result = new HashMap<String, String>();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = myConnection.prepareStatement("SELECT pkey, pvalue FROM " + tableName);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        String key = resultSet.getString(1);
        String value = resultSet.getString(2);
        if (key != null && value != null)
          result.put(key, value);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
    }
    return result;
  }

  @Override
  public String getProperty(String key) {
    return getProperty0(key, "props");
  }

  @Override
  public String getLargeProperty(String key) {
    return getProperty0(key, "lprops");
  }

  private String getProperty0(String key, String tableName) {
    // A null or empty key returns null without touching the database.
    if (key == null || key.length() == 0)
      return null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = myConnection.prepareStatement("SELECT pvalue FROM " + tableName + " WHERE pkey = ?");
      statement.setString(1, key);
      resultSet = statement.executeQuery();
      // A missing key yields null.
      return resultSet.next() ? StructureUtil.nn(resultSet.getString(1)) : null;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
    }
  }

  public boolean isReadOnly() throws SQLException {
    return myConnection.isReadOnly();
  }

  @Override
  public Map<Long, SynchronizerDefinition> loadSynchronizers() {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    HashMap<Long, SynchronizerDefinition> result = new HashMap<Long, SynchronizerDefinition>();
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE syncs IN SHARE MODE");
      statement = myConnection.prepareStatement("SELECT id, structureId, moduleKey, autosyncEnabled, username, params FROM syncs");
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        // Results are keyed by id. Autosync counts as enabled for any positive value, and the
        // parameters stay as raw bytes.
        long id = resultSet.getInt(1);
        SynchronizerDefinition definition = new SynchronizerDefinition()
                .setInstanceId(id)
                .setStructureId(resultSet.getInt(2))
                .setModuleKey(resultSet.getString(3))
                .setAutosyncEnabled(resultSet.getInt(4) > 0)
                .setUserKey(resultSet.getString(5))
                .setParameters(resultSet.getBytes(6));
        result.put(id, definition);
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
    }
    return result;
  }

  /**
   * Runs any SQL query and renders its rows as a pipe-delimited text table. It returns "" when
   * there are no rows or no columns. Values longer than 20 characters are cut to 20 plus "...", so
   * a column is never wider than max(label length, 23). For example, label "id" and one value
   * "12345" give width 5 and the lines "|id   |", "|-----|" and "|12345|".
   */
  public String debug(String sql) throws SQLException {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = myConnection.prepareStatement(sql);
      resultSet = statement.executeQuery();
      if (!resultSet.next())
        return "";
      ResultSetMetaData rsm = resultSet.getMetaData();
      int columns = rsm.getColumnCount();
      if (columns == 0)
        return "";
      int[] widths = new int[columns];
      String[] columnNames = new String[columns];
      for (int i = 0; i < columns; i++) {
        columnNames[i] = String.valueOf(rsm.getColumnLabel(i + 1));
        widths[i] = columnNames[i].length();
      }
      // Cells are kept row by row in one flat list. The render loop below recovers the column as i
      // % columns and starts a new line whenever that is 0.
      List<String> cells = new ArrayList<String>();
      do {
        for (int i = 0; i < columns; i++) {
          String v = resultSet.getString(i + 1);
          if (v == null)
            v = "<null>";
          if (v.length() > 20)
            v = v.substring(0, 20) + "...";
          cells.add(v);
          widths[i] = Math.max(widths[i], v.length());
        }
      } while (resultSet.next());
      StringBuilder buf = new StringBuilder();
      buf.append('|');
      for (int i = 0; i < columns; i++) {
        appendW(buf, columnNames[i], widths[i], ' ');
        buf.append('|');
      }
      buf.append("\n|");
      for (int i = 0; i < columns; i++) {
        appendW(buf, "", widths[i], '-');
        buf.append('|');
      }
      for (int i = 0; i < cells.size(); i++) {
        if (i % columns == 0)
          buf.append("\n|");
        appendW(buf, cells.get(i), widths[i % columns], ' ');
        buf.append('|');
      }
      return "" + buf;
    } finally {
      Util.close(statement, resultSet);
    }
  }

  /**
   * Pads on the right with the filler up to the width. A string already that long or longer is
   * appended whole.
   */
  private static void appendW(StringBuilder buf, String what, int width, char filler) {
    buf.append(what);
    for (int i = what.length(); i < width; i++)
      buf.append(filler);
  }

  /**
   * A non-positive structure returns without calling the visitor. A minVersion of 0 or less means
   * no lower bound, and a maxVersion of 0 or less, or Integer.MAX_VALUE, means no upper bound. For
   * example, min 0, max 5 and descending give the parameters [structure, 5] with ORDER BY fversion
   * DESC. The boolean result of queryHistory is dropped and no cancel handle is used.
   */
  @Override
  public void queryVersions(long structure, int minVersion, int maxVersion, boolean descending, Structure2xHistoryEntryVisitor visitor) {
    if (structure <= 0)
      return;
    List<Object> params = new ArrayList<Object>(3);
    StringBuilder query = new StringBuilder("SELECT h.structure, h.fversion, h.username, h.synchronizer, h.timestamp, h.action, h.forest, h.pathFrom, h.afterFrom, h.pathTo, h.afterTo, h.moveDirection")
            .append("\n  FROM history_v2 h -- DERBY-PROPERTIES index = ")
            .append(descending ? "history_v2_i_sv_d" : "history_v2_i_sv_a");
    query.append("\n  WHERE structure = ?");
    // Parameters are added in the same order as their placeholders are appended.
    params.add(structure);
    if (minVersion > 0) {
      query.append("\n    AND fversion >= ?");
      params.add(minVersion);
    }
    if (maxVersion > 0 && maxVersion < Integer.MAX_VALUE) {
      query.append("\n    AND fversion <= ?");
      params.add(maxVersion);
    }
    query.append("\n  ORDER BY ").append(descending ? "fversion DESC" : "fversion ASC").append("\n");
    queryHistory(query.toString(), params, null, visitor);
  }

  /**
   * Returns true when the rows are read to the end or the visitor stops early. It returns false
   * when the handle is cancelled before or during the read, or when SQL fails. A cancel during
   * execution reaches Derby through watchCancelHandle and cancel; the resulting
   * statement-cancelled exception is not logged.
   */
  private boolean queryHistory(String sql, List<Object> params, @Nullable CancelHandle cancelHandle, Structure2xHistoryEntryVisitor visitor) {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = myConnection.prepareStatement(sql);
      BackendUtil.setParameters(statement, params);
      if (cancelHandle != null) {
        if (cancelHandle.isCancelled())
          return false;
        watchCancelHandle(cancelHandle);
      }
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        // Checked on every row, so a cancel that arrives after executeQuery returns still stops
        // the scan.
        if (cancelHandle != null && cancelHandle.isCancelled())
          return false;
        Structure2xHistoryEntry entry = Schema_2_0.getHistoryEntry(resultSet);
        if (!visitor.visit(entry))
          break;
      }
      return true;
    } catch (SQLException e) {
      if (!BackendUtil.isStatementCancelledException(e))
        logger.error("Error querying history", e);
      return false;
    } finally {
      // done is signalled in finally, so it also runs after the early return taken when the handle
      // was already cancelled.
      if (cancelHandle != null)
        cancelHandle.done();
      Util.close(statement, resultSet);
    }
  }

  /**
   * When the handle is cancelled, cancel() on this backend runs and aborts whatever statement the
   * connection is executing.
   */
  private void watchCancelHandle(CancelHandle cancelHandle) {
    cancelHandle.onCancel(new Runnable() {
      @Override
      public void run() {
        cancel();
      }
    });
  }

  /**
   * Relies on ORDER BY username to group rows, calling the callback once per user with all that
   * user's structure ids. For example, rows (a,1),(a,2),(b,3) give process(a,[1,2]) and then
   * process(b,[3]). A false from the callback stops the scan, and the result of the final call is
   * ignored. Rows with a null username are skipped.
   */
  @Override
  public void readAllFavorites(FavoriteReadCallback callback) {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE favorites IN SHARE MODE");
      String query = "SELECT username, structure FROM favorites ORDER BY username";
      st = myConnection.prepareStatement(query);
      rs = st.executeQuery();
      String currentKey = null;
      // This initial list is replaced when the first key appears, so it is never passed to the
      // callback.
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
      if (currentKey != null)
        callback.process(currentKey, currentList);
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(st, rs);
    }
  }

  @Override
  public List<StructureViewBean.Builder> loadViews() {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    // A new mapper is created for each call. Views with id 0, or whose JSON fails to parse, are
    // skipped with a warning.
    final ObjectMapper mapper = new ObjectMapper();
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE views IN SHARE MODE");
      statement = myConnection.prepareStatement("SELECT id, data FROM views");
      List<StructureViewBean.Builder> result = new ArrayList<StructureViewBean.Builder>();
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        long id = resultSet.getInt(1);
        if (id == 0)
          continue;
        String data = resultSet.getString(2);
        StructureViewBean.Builder builder = StructureUtil.fromJson(data, StructureViewBean.Builder.class, mapper);
        if (builder == null) {
          logger.warn(this + " failed to deserialize view " + id + ": " + data);
          continue;
        }
        builder.setId(id);
        result.add(builder);
      }
      return result;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
    }
  }

  @Override
  public Map<Long, String> loadAssociationMapEncoded() {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE structureViews_v2 IN SHARE MODE");
      statement = myConnection.prepareStatement("SELECT structureId, associatedViews FROM structureViews_v2");
      resultSet = statement.executeQuery();
      HashMap<Long, String> result = new HashMap<Long, String>();
      while (resultSet.next()) {
        long id = resultSet.getInt(1);
        String association = resultSet.getString(2);
        if (id == 0) continue;
        if (association != null)
          result.put(id, association);
      }
      return result;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
    }
  }

  @Override
  public List<S2xPerspectiveBean> loadAllPerspectives() {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      BackendUtil.executeSQL(myConnection, "LOCK TABLE perspectives IN SHARE MODE");
      statement = myConnection.prepareStatement("SELECT id, structure, spec FROM perspectives ORDER BY structure");
      List<S2xPerspectiveBean> result = new ArrayList<S2xPerspectiveBean>();
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        int id = resultSet.getInt(1);
        long structureId = resultSet.getInt(2);
        String spec = resultSet.getString(3);
        S2xPerspectiveBean perspective = new S2xPerspectiveBean(id, structureId, spec);
        result.add(perspective);
      }
      return result;
    } catch (SQLException e) {
      throw new DataAccessException(e);
    } finally {
      Util.close(statement, resultSet);
    }
  }

  @Override
  public void clearDatabase() {
    try {
      BackendUtil.executeDDL(myConnection, Arrays.asList("DROP TABLE history", "DROP TABLE structureViews"), false);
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
                "DROP TABLE props"));
      } catch (SQLException e) {
        logger.warn(this + ": not all Structure tables could be dropped, database schema might be inconsistent!");
      }
      try {
        myConnection.commit();
      } catch (SQLException e) {
      }
    } catch (SQLException e) {
      throw new DataAccessException(e);
    }
  }
}
