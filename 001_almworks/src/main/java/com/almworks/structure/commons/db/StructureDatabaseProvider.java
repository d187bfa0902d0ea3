package com.almworks.structure.commons.db;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * Database access shared by Structure code: connections, transaction checks, identifier and table
 * names, and prepared-statement helpers. Whether getConnection is per thread or shared by all
 * threads depends on isUsingThreadLocalConnections, so callers should not assume a connection is
 * private unless that returns true.
 */
public interface StructureDatabaseProvider {

  /**
   * Checks if the provider uses thread local database connections.
   *
   * @return if the provider uses thread local database connections
   */
  boolean isUsingThreadLocalConnections();

  /**
   * Returns current thread database connection, if the current thread uses thread local connections. For
   * implementations using single connection for all threads, a single shared connection is returned.
   *
   * @throws SQLException if a database access error occurs or a connection cannot be created
   */
  Connection getConnection() throws SQLException;


  /**
   * Checks if the current thread is inside a transaction
   *
   * @return whether current thread has an open transaction
   */
  boolean inTransaction();

  /**
   * Checks that current thread has no transaction open. Throws an exception otherwise
   */
  void assertNotInTransaction(String testName) throws StructureRuntimeException;

  /**
   * Makes correct database identifier (table name or column name) and ensures it's not longer than allowed by the
   * underlying database.
   *
   * @param identifier identifier name (e.g. table or column name)
   * @return correct identifier name
   */
  String getDatabaseIdentifier(String identifier);

  /**
   * Column name to use for entity ids in raw SQL built on this provider.
   */
  String idColumn();

  /**
   * Returns name of a table for an entity including a schema, if schema is used (e.g. "public.mytable").
   */
  String getTableNameWithSchema(Class<? extends RawEntity<?>> entityClass);

  /**
   * Table name for an entity, as opposed to getTableNameWithSchema; use the schema-qualified form
   * where the SQL needs it.
   */
  String getTableName(Class<? extends RawEntity<?>> entityClass);

  /**
   * Creates a prepared statement for the passed {@code sql}.
   */
  PreparedStatement preparedStatement(Connection connection, String sql) throws SQLException;

  /**
   * Sets a single parameter at the {@code position} of a prepared statement.
   */
  void setParameter(PreparedStatement statement, int position, Object parameter) throws SQLException;

  /**
   * Sets parameters for a prepared statement.
   */
  void setParameters(PreparedStatement statement, Object... parameters) throws SQLException;

  /**
   * Sets parameters to prepared statement and executes it as a query.
   *
   * @return result set
   */
  ResultSet setParametersAndExecuteQuery(PreparedStatement statement, Object... parameters) throws SQLException;

  /**
   * Gets the column {@code index}'ed value from result set and casts it to {@code type}.
   */
  <T> T getResult(ResultSet resultSet, int index, Class<T> type) throws SQLException;

  /**
   * ActiveObjects entity manager, for entity operations not covered by the raw JDBC helpers above.
   */
  EntityManager getEntityManager();

  /**
   * Executes an operation with manual processing of IDs enabled for the table of an entity.
   *
   * @param entityClass entity type
   * @param callable    an operation to execute with manual id processing
   */
  void manualIDsProcessing(Class<? extends Entity> entityClass, Callable<Void> callable);

  /**
   * Enables manual processing of IDs for the table of an entity.
   *
   * @param entityClass entity type
   */
  void enableManualIDsProcessing(Class<? extends RawEntity<?>> entityClass) throws Exception;

  /**
   * Disables manual processing of IDs for the table of an entity.
   *
   * @param entityClass entity type
   */
  void disableManualIDsProcessing(Class<? extends RawEntity<?>> entityClass) throws Exception;

  /**
   * Recreates tables with user data.
   */
  void recreateTablesWithUserData();

  <E extends RawEntity<?>> List<String> getEntityFields(Class<E> entityClass);

}
