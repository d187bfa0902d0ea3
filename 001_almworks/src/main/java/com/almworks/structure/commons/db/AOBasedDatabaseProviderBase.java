/*
 * Gives storage code JDBC-level access to a plugin's Active Objects tables through the
 * EntityManager taken from a bootstrap entity. That EntityManager is loaded on first use, after AO
 * initialization has finished, and most methods reach the database provider through it:
 * connections, identifier processing, table names, query rendering, and parameter binding and
 * result reading via AO's type manager by reflection. Schema-changing work, namely manual ID
 * processing and table recreation, requires the AO lock to be held by the calling thread. Column
 * names per entity class are cached until clearCaches, and subclasses supply the plugin key whose
 * "ao" module lists the entities.
 */
package com.almworks.structure.commons.db;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.almworks.structure.commons.util.COWMap;
import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.SchemaGenerator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database provider that works with structure-related tables through Active Objects.
 */
public abstract class AOBasedDatabaseProviderBase implements StructureDatabaseProvider, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedDatabaseProviderBase.class);
  /**
   * Key of the plugin module descriptor that extractEntities reads the entity list from.
   */
  private static final String AO_ELEMENT = "ao";
  private final ActiveObjects myAO;
  private final AOInitializer myAoInitializer;
  private final AOLock myAOLock;
  private final PluginAccessor myPluginAccessor;
  private final PrePostProcessors myPrePostProcessors;
  /**
   * Column names per entity class, filled by getEntityFields and emptied by clearCaches; stored
   * lists are unmodifiable or empty.
   */
  private final COWMap<Class<?>, List<String>> myEntityColumnsCache = new COWMap<Class<?>, List<String>>();
  /**
   * The "ID" column name after the provider's processID, computed once; it needs the
   * EntityManager, so it may block on AO initialization.
   */
  private final StrongLazyReference<String> myProcessedId = new StrongLazyReference<String>() {
    protected String load() {
      return getDatabaseIdentifier("ID");
    }
  };
  /**
   * Loads the EntityManager via extractEntityManager on first get, so construction itself does not
   * touch the database.
   */
  private volatile StrongLazyReference<EntityManager> myEntityManagerReference =
    new StrongLazyReference<EntityManager>() {
      protected EntityManager load() {
        return extractEntityManager();
      }
    };

  @Override
  public Connection getConnection() throws SQLException {
    return getEntityManager().getProvider().getConnection();
  }


  public AOBasedDatabaseProviderBase(
    AOInitializer aoInitializer,
    ActiveObjects ao,
    AOLock aoLock,
    PluginAccessor pluginAccessor)
  {
    myAoInitializer = aoInitializer;
    myAO = ao;
    myAOLock = aoLock;
    myPluginAccessor = pluginAccessor;
    // Receives this provider so manual ID toggling can work through the same database access.
    myPrePostProcessors = new PrePostProcessors(this, pluginAccessor);
  }

  /**
   * Keeps only entities annotated with SystemEntity, in a new set; an empty input gives an empty
   * set.
   */
  private static Set<Class<? extends RawEntity<?>>> extractSystemEntities(
    Set<Class<? extends RawEntity<?>>> allEntities)
  {
    Set<Class<? extends RawEntity<?>>> entities = new HashSet<Class<? extends RawEntity<?>>>();
    for (Class<? extends RawEntity<?>> entity : allEntities) {
      if (entity.isAnnotationPresent(SystemEntity.class))
        entities.add(entity);
    }
    return entities;
  }

  /**
   * Always true here, which is what the assertion in inTransaction relies on.
   */
  public boolean isUsingThreadLocalConnections() {
    return true;
  }

  public void clearCaches() {
    // Only the column cache is dropped; the EntityManager and the processed ID column are kept.
    myEntityColumnsCache.clear();
  }

  public void clearUserCaches(@NotNull ApplicationUser user) {
    // no caches cleared
  }

  @Nullable
  public Connection getThreadLocalConnection() {
    // Reads the provider's private transactionThreadLocal field by reflection to find the
    // connection bound to this thread.
    DatabaseProvider provider = getEntityManager().getProvider();

    ThreadLocal<Connection> threadLocal;
    try {
      threadLocal = (ThreadLocal<Connection>) CommonHacks.getField(provider, "transactionThreadLocal");
    } catch (Exception e) {
      // If the field can't be read, the caller sees null, the same as having no bound connection.
      logger.warn("cannot analyze current connection", e);
      return null;
    }

    if (threadLocal != null)
      return threadLocal.get();
    else
      return null;
  }

  public boolean inTransaction() {
    assert isUsingThreadLocalConnections();
    try {
      Connection connection = getThreadLocalConnection();
      // A transaction counts only when a thread-bound connection exists and has auto-commit off; a
      // SQLException from that check is reported as not in a transaction.
      return connection != null && !connection.getAutoCommit();
    } catch (SQLException e) {
      return false;
    }
  }

  public void assertNotInTransaction(String who) throws StructureRuntimeException {
    if (inTransaction()) {
      // The who argument fills both %s and %1$s, so with who = "X" the text reads "X detected ..."
      // and "X methods must be called ...".
      throw new StructureRuntimeException(String.format(
        "FATAL: %s detected that it was called from an Active Objects transaction.\n" +
        "This is invalid usage: %1$s methods must be called outside of transactions.\n" +
        "If you are developing a plugin that uses Structure API, please fix your code;\n" +
        "if you are not developing a plugin and see this message, please tell us: support@plugin-vendor.example",
        who));
    }
  }

  /**
   * Unlike getTableName, this skips processID and only prefixes the provider's schema to the
   * converted name.
   */
  public String getTableNameWithSchema(Class<? extends RawEntity<?>> entityClass) {
    EntityManager entityManager = getEntityManager();
    String tableName = entityManager.getTableNameConverter().getName(entityClass);
    return entityManager.getProvider().withSchema(tableName);
  }

  public String getTableName(Class<? extends RawEntity<?>> entityClass) {
    String tableName = getEntityManager().getTableNameConverter().getName(entityClass);
    return getDatabaseIdentifier(tableName);
  }

  public PreparedStatement preparedStatement(Connection connection, String sql) throws SQLException {
    return getEntityManager().getProvider().preparedStatement(connection, sql);
  }

  @SuppressWarnings({"unchecked", "ConstantConditions", "ThrowableInstanceNeverThrown"})
  public void setParameter(PreparedStatement statement, int index, Object value) throws SQLException {
    // A null value is written with the provider's putNull, since the type lookup below needs the
    // value's class.
    DatabaseProvider provider = getEntityManager().getProvider();
    if (value == null) {
      provider.putNull(statement, index);
      return;
    }

    try {
      Class<?> javaType = value.getClass();
      assert !(value instanceof RawEntity) : javaType;
      // Looks up AO's logical type for the runtime class and calls its putToDatabase with the JDBC
      // write type from the same type info, matching how AO writes that type.
      Object logicalType = getLogicalType(javaType);
      Method method = CommonHacks.getMethod(logicalType, "putToDatabase", EntityManager.class, PreparedStatement.class,
        int.class, Object.class, int.class);
      method.invoke(logicalType, getEntityManager(), statement, index, value,
        CommonHacks.callMethod(getTypeInfo(javaType), "getJdbcWriteType"));
    } catch (InvocationTargetException e) {
      // A SQLException thrown inside the reflective call is rethrown unwrapped, so callers can
      // handle it as a normal SQL error; other failures are wrapped.
      Throwable cause = e.getCause();
      if (cause instanceof SQLException) //noinspection ConstantConditions
        throw (SQLException) cause;
      throw new StructureRuntimeException("failed to access database", e);
    } catch (Exception e) {
      throw new StructureRuntimeException("failed to access database", e);
    }
  }

  public void setParameters(PreparedStatement statement, Object ... values) throws SQLException {
    // JDBC indices start at 1, so values[0] binds to index 1 and values[2] to index 3; no values
    // binds nothing.
    for (int i = 0; i < values.length; i++)
      setParameter(statement, i + 1, values [i]);
  }

  public ResultSet setParametersAndExecuteQuery(PreparedStatement statement, Object ... values)
    throws SQLException
  {
    setParameters(statement, values);
    return statement.executeQuery();
  }

  @SuppressWarnings({"unchecked", "ConstantConditions", "ThrowableInstanceNeverThrown"})
  public <T> T getResult(ResultSet resultSet, int index, Class<T> valueClass) throws SQLException {
    try {
      // The logical type is chosen from the requested class, not the column, and the cast is
      // unchecked, so a mismatch shows up at the caller.
      Object logicalType = getLogicalType(valueClass);
      Method method = CommonHacks.getMethod(logicalType, "pullFromDatabase", EntityManager.class, ResultSet.class,
        Class.class, int.class);
      return (T) method.invoke(logicalType, getEntityManager(), resultSet, valueClass, index);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof SQLException) //noinspection ConstantConditions
        throw (SQLException) cause;
      throw new StructureRuntimeException("failed to access database", e);
    } catch (Exception e) {
      throw new StructureRuntimeException("failed to access database", e);
    }
  }

  private Object getLogicalType(Class<?> valueClass) throws Exception {
    return CommonHacks.callMethod(getTypeInfo(valueClass), "getLogicalType");
  }

  /**
   * Type info comes from the provider's type manager via getType(Class), called reflectively.
   */
  private Object getTypeInfo(Class<?> valueClass) throws Exception {
    return CommonHacks.callMethod(getEntityManager().getProvider().getTypeManager(), "getType", Class.class,
      valueClass);
  }

  public EntityManager getEntityManager() {
    return myEntityManagerReference.get();
  }

  public void manualIDsProcessing(Class<? extends Entity> clazz, Callable<Void> tableAction) {
    Exception problem = null;
    // The lock check comes before the try, so a missing lock throws IllegalStateException without
    // attempting to disable processing.
    if (!myAOLock.isLockedByCurrentThread())
      throw new IllegalStateException("AO tables must be locked");
    // Manual processing is disabled in finally even when enabling or the action fails. The first
    // error is kept, with a disable failure recorded only if nothing failed earlier, and it is
    // rethrown as StorageSubsystemException.
    try {
      enableManualIDsProcessing(clazz);
      try {
        tableAction.call();
      } catch (Exception e) {
        logger.error("an error occurred during invoking tableAction: " + tableAction, e);
        problem = e;
      }
    } catch (Exception e) {
      logger.error("failed to start manual IDs processing for table " + clazz, e);
      problem = e;
    } finally {
      try {
        disableManualIDsProcessing(clazz);
      } catch (Exception e) {
        logger.error("failed to finish manual IDs processing for table " + clazz, e);
        if (problem == null) problem = e;
      }
    }
    if (problem != null)
      throw new StorageSubsystemException(problem);
  }

  public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
    if (!myAOLock.isLockedByCurrentThread())
      throw new IllegalStateException("AO tables must be locked");
    myPrePostProcessors.enableManualIDsProcessing(clazz);
    logger.debug("Enabled manual IDs processing for the table " + clazz.getName());
  }

  public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
    if (!myAOLock.isLockedByCurrentThread())
      throw new IllegalStateException("AO tables must be locked");
    myPrePostProcessors.disableManualIDsProcessing(clazz);
    logger.debug("Disabled manual IDs processing for the table " + clazz.getName());
  }

  public String getDatabaseIdentifier(String id) {
    return getEntityManager().getProvider().processID(id);
  }

  public String idColumn() {
    return myProcessedId.get();
  }

  @NotNull
  private EntityManager extractEntityManager() {
    // Blocks until AO is initialized, because finding or creating the bootstrap entity needs the
    // tables.
    myAoInitializer.awaitInitialization();

    try {
      StructureBootstrapAO[] bootstraps = myAO.find(StructureBootstrapAO.class);
      // Reuses the first existing bootstrap row, or creates one when none exists, so the
      // EntityManager is taken from a live entity.
      StructureBootstrapAO ao = bootstraps == null || bootstraps.length == 0 ?
        myAO.create(StructureBootstrapAO.class) : bootstraps[0];
      if (ao == null)
        throw new DataAccessException("FATAL: cannot retrieve bootstrap AO (null)");
      EntityManager entityManager = ao.getEntityManager();
      if (entityManager == null)
        throw new DataAccessException("FATAL: cannot retrieve EntityManager (null)");
      return entityManager;
    } catch (ActiveObjectsException e) {
      throw new DataAccessException("FATAL: cannot retrieve bootstrap AO", e);
    }
  }

  @SuppressWarnings("unchecked")
  protected Set<Class<? extends RawEntity<?>>> extractEntities() {
    Plugin plugin = myPluginAccessor.getPlugin(getPluginKey());
    ModuleDescriptor<?> moduleDescriptor = plugin.getModuleDescriptor(AO_ELEMENT);

    try {
      // The module configuration and its entity set are read by reflection from the "ao"
      // descriptor.
      Object configuration = CommonHacks.callMethod(moduleDescriptor, "getConfiguration");
      Set<Class<? extends RawEntity<?>>> entities =
        (Set<Class<? extends RawEntity<?>>>) CommonHacks.callMethod(configuration, "getEntities");

      for (Class<? extends RawEntity<?>> entity : entities) {
        if (!RawEntity.class.isAssignableFrom(entity)) {
          logger.error(entity + " isn't assignable from RawEntity.class");
          // This exception is caught below and rethrown wrapped in StructureRuntimeException, like
          // any reflection failure.
          throw new IllegalStateException("ao-element in atlassian-plugin.xml should contain only RawEntity classes");
        }
      }

      return entities;
    } catch (Exception e) {
      throw new StructureRuntimeException(e);
    }
  }

  protected abstract String getPluginKey();

  public void recreateTablesWithUserData() {
    EntityManager entityManager = getEntityManager();

    // Entities are read before the lock check, so a missing lock fails only after the descriptor
    // has been parsed.
    Set<Class<? extends RawEntity<?>>> entities = extractEntities();
    Set<Class<? extends RawEntity<?>>> systemEntities = extractSystemEntities(entities);

    if (!myAOLock.isLockedByCurrentThread())
      throw new IllegalStateException("AO tables must be locked");
    try {
      // Migrating destructively to the system entities alone drops the remaining entity tables,
      // and the migrate that follows recreates them empty.
      entityManager.migrateDestructively(entitiesArray(systemEntities));
    } catch (SQLException e) {
      try {
        // On a failed drop, a plain migrate of all entities is attempted so the tables exist
        // again, but the drop failure is still thrown.
        entityManager.migrate(entitiesArray(entities));
      } catch (SQLException ex) {
        logger.error("failed to create structure tables", ex);
      }
      throw new StorageSubsystemException("failed to drop structure tables", e);
    }
    try {
      entityManager.migrate(entitiesArray(entities));
    } catch (SQLException ex) {
      logger.error("failed to create structure tables", ex);
      throw new StorageSubsystemException("failed to create structure tables", ex);
    }
    logger.debug("structure tables recreated");
  }

  @Override
  public <E extends RawEntity<?>> List<String> getEntityFields(Class<E> entityClass) {
    List<String> fields = myEntityColumnsCache.get(entityClass);
    if (fields == null) {
      fields = retrieveFields(entityClass);
      // A failed lookup caches an empty list, so it is not retried until clearCaches runs.
      if (fields == null)
        fields = Collections.emptyList();
      else
        fields = Collections.unmodifiableList(fields);
      myEntityColumnsCache.put(entityClass, fields);
    }
    return fields;
  }

  private <E extends RawEntity<?>> List<String> retrieveFields(Class<E> entityClass) {
    EntityManager em = getEntityManager();
    Object[] ddlFields;
    try {
      // LinkageError is caught too, so a schema-generator mismatch is logged and turns into an
      // empty column list instead of an error.
      ddlFields = SchemaGenerator.parseFields(em.getProvider(), em.getFieldNameConverter(), entityClass);
    } catch (Exception| LinkageError e) {
      logger.error("cannot retrieve columns for " + entityClass.getSimpleName(), e);
      return null;
    }
    if (ddlFields == null || ddlFields.length == 0) {
      logger.error("no fields for " + entityClass.getSimpleName());
      return null;
    }
    ArrayList<String> r = new ArrayList<String>(ddlFields.length);
    Method getName = null;
    for (Object ddlField : ddlFields) {
      try {
        if (getName == null)
          getName = CommonHacks.getMethod(ddlField, "getName");
        r.add((String) getName.invoke(ddlField));
      } catch (Exception e) {
        // A field whose name can't be read is skipped, so the list may be shorter than ddlFields.
        logger.error("cannot retrieve field name (" + ddlField + ")", e);
      }
    }
    if (logger.isDebugEnabled())
      logger.debug("fields for entity " + entityClass + ": " + StringUtils.join(r, ", "));
    return r;
  }

  private Class<? extends RawEntity<?>>[] entitiesArray(Set<Class<? extends RawEntity<?>>> systemEntities) {
    // Used for both the system-entity set and the full entity set, despite the parameter name.
    return systemEntities.toArray(new Class[systemEntities.size()]);
  }

  public String renderQuery(Query query) {
    return getEntityManager().getProvider().renderQuery(query, getEntityManager().getTableNameConverter(), false);
  }

  public boolean isLocked() {
    return myAOLock.isLocked();
  }

  public void forceUnlock() {
    myAOLock.forceUnlock();
  }
}
