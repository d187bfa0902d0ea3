/*
 * Declares the database services that code in this package relies on beyond plain entity access.
 * These are transaction state checks, identifier quoting and table naming, JDBC statement and
 * result helpers, and the underlying EntityManager. It also declares per-class control of manual
 * ID handling, both as a paired enable/disable and as a single call that wraps a Callable, along
 * with recreating the tables that hold user data and listing an entity's fields.
 */
package com.almworks.jira.structure.db;

import com.almworks.jira.structure.api.StructureRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

public interface StructureDatabaseProvider {
  boolean isUsingThreadLocalConnections();

  boolean inTransaction();

  void assertNotInTransaction(String method) throws StructureRuntimeException;

  String getDatabaseIdentifier(String code);

  String idColumn();

  String getTableNameWithSchema(Class<? extends RawEntity<?>> aClass);

  String getTableName(Class<? extends RawEntity<?>> aClass);

  PreparedStatement preparedStatement(Connection connection, String sql) throws SQLException;

  void setParameter(PreparedStatement statement, int index, Object value) throws SQLException;

  void setParameters(PreparedStatement statement, Object... values) throws SQLException;

  ResultSet setParametersAndExecuteQuery(PreparedStatement statement, Object... values) throws SQLException;

  <T> T getResult(ResultSet resultSet, int index, Class<T> type) throws SQLException;

  EntityManager getEntityManager();

  void manualIDsProcessing(Class<? extends Entity> entityClass, Callable<Void> supplier);

  void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception;

  void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception;

  void recreateTablesWithUserData();

  <E extends RawEntity<?>> List<String> getEntityFields(Class<E> aClass);
}
