/*
 * Inserts one row with a caller-chosen integer ID into a SQL Server table. createWithID takes the
 * ID out of the parameters, resolves the quoted table name, opens a connection and passes control
 * to insertReturningKey. That method builds a three-statement batch and runs it through the
 * provider's executeInsertReturningKey, found by reflection. The Method found on the first lookup
 * is cached in the instance.
 */
package com.almworks.jira.structure.db;

import com.almworks.jira.structure.services2g.StorageSubsystemException;
import com.almworks.structure.commons.util.CommonHacks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.db.SQLServerDatabaseProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts a row with an explicitly specified ID into an MS SQL Server table,
 * using the provider's <code>executeInsertReturningKey</code>
 * with identity insert switched on around the INSERT statement.
 * <p/>
 * Here is the MS SQL Server syntax:
 * <pre>
 * SET IDENTITY_INSERT <TABLE> ON<br/>
 * INSERT INTO <TABLE> (<COL1>,<COL2>...) VALUES (?,?,...)<br/>
 * SET IDENTITY_INSERT <TABLE> OFF
 * </pre>
 */
class SQLServerSchemaWorkaround {

  private static final Logger logger = LoggerFactory.getLogger(SQLServerSchemaWorkaround.class);
  /**
   * It is bound to the class of the first provider passed in, and is reused for every later call
   * on this instance.
   */
  private volatile Method myExecuteInsertReturningKeyMethod;

  public static boolean isApplicable(EntityManager entityManager) {
    return entityManager.getProvider() instanceof SQLServerDatabaseProvider;
  }

  /**
   * @param entityManager AO EntityManager
   * @param type AO entity type
   * @param idColumnName name of primary key column
   * @param params parameters, one of them must have idColumnName and a non-null value
   * */
  public <T extends RawEntity<?>> int createWithID(EntityManager entityManager,
    Class<T> type, String idColumnName, DBParam... params) throws SQLException
  {
    // The ID value must be an Integer, because a Long or any other type makes the cast in
    // getIDFromParams throw ClassCastException. The assert runs only when assertions are enabled;
    // otherwise a missing ID reaches the insert as null and only shows up in the log messages.
    final Integer id = getIDFromParams(params, idColumnName);
    assert id != null : Arrays.asList(params);
    DatabaseProvider provider = entityManager.getProvider();
    String table = entityManager.getTableNameConverter().getName(type);
    // processID applies the provider's identifier quoting to the converted name, and withSchema
    // adds the schema prefix later.
    table = provider.processID(table);
    Connection connection = null;
    try {
      connection = provider.getConnection();
      return insertReturningKey(entityManager, connection, type,
        table, idColumnName, id, params);
    } finally {
      try {
        // Closing is best effort. A failure here is swallowed so it cannot hide the result or the
        // exception from the insert.
        if (connection != null) connection.close();
      } catch (SQLException e) {
        //ignore
      }
    }
  }

  private static Integer getIDFromParams(DBParam[] params, String idColumnName) {
    for (DBParam param : params) {
      // Matches field names exactly, including case, and the first match wins.
      if (idColumnName.equals(param.getField())) {
        return(Integer) param.getValue();
      }
    }
    return null;
  }

  private <T extends RawEntity<?>> int insertReturningKey(EntityManager manager, Connection conn,
    Class<T> entityType, String table, String idColumnName, Integer id, DBParam... params)
    throws SQLException
  {
    DatabaseProvider provider = manager.getProvider();
    StringBuilder sql = new StringBuilder();
    String tableWithSchema = provider.withSchema(table);
    sql.append("SET IDENTITY_INSERT ").append(tableWithSchema).append(" ON\n");
    sql.append("INSERT INTO ").append(tableWithSchema);
    if (params.length > 0) {
      sql.append(" (");
      for (DBParam param : params) {
        sql.append(provider.processID(param.getField()));
        sql.append(',');
      }
      // Drops the trailing comma. Example: fields ID and NAME give (ID,NAME) VALUES (?,?) between
      // the ON and OFF statements, with each statement on its own line.
      sql.setLength(sql.length() - 1);
      sql.append(") VALUES (");
      for (DBParam param : params) {
        sql.append("?,");
      }
      sql.setLength(sql.length() - 1);
      sql.append(")");
    } else {
      // With no parameters the ID is not in the statement at all, so the result will not match a
      // requested ID.
      sql.append(" DEFAULT VALUES");
    }
    sql.append("\nSET IDENTITY_INSERT ").append(tableWithSchema).append(" OFF");

    // executeInsertReturningKey is not publicly accessible, so it is invoked via reflection
    try {
      Integer r = (Integer) getExecuteInsertReturningKeyMethodCached(provider)
              .invoke(provider, manager, conn, entityType, Integer.class, idColumnName, sql.toString(),
                      params); // throws SQLException
      // A null key aborts with an exception. A different key is only logged, and the returned
      // value is still what the caller receives.
      if (r == null) {
        throw new StorageSubsystemException(
                "executeInsertReturningKey returned null for " + tableWithSchema + " with ID " + id);
      } else if (!r.equals(id)) {
        logger.warn("executeInsertReturningKey returned " + r + " for " + tableWithSchema + " with ID " + id);
      }
      return r;
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof SQLException) {
        throw(SQLException) cause;
      }
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw(Error) cause;
      }
      throw new StorageSubsystemException("error calling executeInsertReturningKey", e);
    } catch (Exception e) {
      throw new StorageSubsystemException("error calling executeInsertReturningKey", e);
    }
  }

  private Method getExecuteInsertReturningKeyMethodCached(DatabaseProvider provider) {
    Method method = myExecuteInsertReturningKeyMethod;
    if (method == null) {
      myExecuteInsertReturningKeyMethod = method = getExecuteInsertReturningKeyMethod(provider);
    }
    return method;
  }

  private static Method getExecuteInsertReturningKeyMethod(DatabaseProvider provider) {
    try {
      // Looks up the method by its full parameter list. Any lookup failure becomes
      // StorageSubsystemException, so insertReturningKey fails before any SQL is sent.
      return CommonHacks.getMethod(provider, "executeInsertReturningKey", EntityManager.class, Connection.class,
        Class.class, Class.class, String.class, String.class, DBParam[].class);
    } catch (Exception e) {
      throw new StorageSubsystemException("cannot find executeInsertReturningKey method " +
        "in AO DatabaseProvider -- please contact support", e);
    }
  }
}
