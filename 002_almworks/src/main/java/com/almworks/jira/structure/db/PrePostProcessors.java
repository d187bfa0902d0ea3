/*
 * Prepares and restores database state around inserts that supply their own IDs, choosing the
 * behaviour from the class of the ActiveObjects provider. A processor turns an entity class into a
 * raw table name and an ID column name. For Oracle and PostgreSQL it then loads importer classes
 * from the ActiveObjects plugin's class loader and calls their hooks by name: Oracle's doBefore on
 * enable and doAfter on disable, and PostgreSQL's updateSequence on disable only. MySQL, HSQL, H2
 * and SQL Server get empty hooks, and any other provider is rejected with
 * StorageSubsystemException.
 */
package com.almworks.jira.structure.db;

import com.almworks.jira.structure.services2g.StorageSubsystemException;
import com.almworks.jira.structure.util.Hacks;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.module.ContainerAccessor;
import com.google.common.base.Supplier;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import net.java.ao.DatabaseProvider;
import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.db.MySQLDatabaseProvider;
import net.java.ao.db.OracleDatabaseProvider;
import net.java.ao.db.PostgreSQLDatabaseProvider;
import net.java.ao.db.SQLServerDatabaseProvider;
import net.java.ao.schema.PrimaryKey;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrePostProcessors {
  private static final Logger logger = LoggerFactory.getLogger(PrePostProcessors.class);

  private final AOBasedStructureDatabaseProvider myDbProvider;
  /**
   * Every public call reaches the processor through this reference; PrePostProcessorSupplier.load
   * decides which processor it holds.
   */
  private final Supplier<PrePostProcessor> myPrePostProcessorSupplier = new PrePostProcessorSupplier();
  /**
   * Holds the cached identifier quote. It is volatile so a value stored by one thread is visible
   * to others, and once it is non-null it is never reset.
   */
  private volatile String myQuoteString;

  PrePostProcessors(AOBasedStructureDatabaseProvider structureDatabaseProvider) {
    this.myDbProvider = structureDatabaseProvider;
  }

  private EntityManager getEntityManager() {
    return myDbProvider.getEntityManager();
  }

  public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
    getPrePostProcessor().enableManualIDsProcessing(clazz);
  }

  public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
    getPrePostProcessor().disableManualIDsProcessing(clazz);
  }

  private PrePostProcessor getPrePostProcessor() {
    return myPrePostProcessorSupplier.get();
  }

  protected String getRawTableName(Class<? extends RawEntity<?>> clazz) {
    String tableName = myDbProvider.getTableName(clazz);
    // Remove quotes.
    String quote = getQuoteString();
    // Strips one quote from each end only when the name is longer than two quotes. Example: quote
    // " and name "T" (length 3, more than 2) give T. A bare " (length 1) is left alone. With an
    // empty quote, substring(0, length) returns the name unchanged.
    if (tableName.startsWith(quote) && tableName.endsWith(quote) && tableName.length() > quote.length() * 2)
      tableName = tableName.substring(quote.length(), tableName.length() - quote.length());
    return tableName;
  }

  protected String getIdColumnName(Class<? extends RawEntity<?>> clazz) {
    // Entity subclasses always use the fixed ID column. For other types, the first method found
    // with a non-empty @PrimaryKey value wins. getMethods gives no guaranteed order.
    if (Entity.class.isAssignableFrom(clazz))
      return "ID";
    for (Method m : clazz.getMethods()) {
      PrimaryKey pk = m.getAnnotation(PrimaryKey.class);
      if (pk != null) {
        String colName = pk.value();
        if (!StringUtils.isEmpty(colName))
          return colName;
      }
    }
    throw new StorageSubsystemException("No ID column found for " + clazz.getName());
  }

  private String getQuoteString() {
    String quoteString = myQuoteString;
    if (quoteString == null) {
      // Two threads may both compute the value, and each simply stores its own result. An empty
      // string from a failed JDBC lookup is non-null, so it is cached too and the lookup is not
      // retried.
      myQuoteString = quoteString = calculateQuoteString();
    }
    return quoteString;
  }

  private String calculateQuoteString() {
    // Try to detect the quote via normal means:
    String keyword = "SELECT";
    String id = myDbProvider.getDatabaseIdentifier(keyword);
    // Quotes SELECT and inspects what surrounds it. Example: "SELECT" yields k=1 with left " and
    // right ", so " is returned. An unchanged SELECT, or an asymmetric wrapping such as [SELECT]
    // (left [ and right ]), falls through to JDBC metadata.
    if (!id.equals(keyword)) {
      // Some quote occurred.
      int k = id.indexOf(keyword);
      if (k >= 0) {
        // can find our keyword inside it
        String left = id.substring(0, k);
        String right = id.substring(k + keyword.length());
        if (left.equals(right)) {
          // quotes are symmetrical
          return left;
        }
      }
    }

    // Resort to using JDBC metadata
    try (Connection con = myDbProvider.getConnection()) {
      // The connection is opened only for this metadata query and is closed by try-with-resources.
      return con.getMetaData().getIdentifierQuoteString();
    } catch (SQLException e) {
      logger.error("error getting quote string", e);
      return "";
    }
  }

  Object getIDColumn(ClassLoader classLoader, String idColumnName) throws Exception {
    Class<?> columnClass = classLoader.loadClass("com.atlassian.dbexporter.Column");
    // Column and Table live in the ActiveObjects plugin, so they are loaded through its class
    // loader and built reflectively from these argument values.
    return Hacks.instantiate(columnClass, idColumnName, Types.NUMERIC, true, true, 0, 0);
  }

  Object getTable(ClassLoader classLoader, String tableName, String idColumnName) throws Exception {
    Class<?> tableClass = classLoader.loadClass("com.atlassian.dbexporter.Table");
    return Hacks.instantiate(tableClass, tableName, Arrays.asList(getIDColumn(classLoader, idColumnName)),
            Collections.emptyList());
  }

  Object getContext(ClassLoader classLoader, String tableName, String idColumnName) throws Exception {
    Class<?> contextClass = classLoader.loadClass("com.atlassian.dbexporter.Context");
    // The table is put in an inner array, and that array is the only element of args, so the table
    // reaches the Context constructor inside an array argument.
    Object[] args = new Object[] {new Object[] {getTable(classLoader, tableName, idColumnName)}};
    return Hacks.instantiate(contextClass, args);
  }

  ClassLoader getAOClassLoader() {
    return getAOPlugin().getClassLoader();
  }

  private Plugin getAOPlugin() {
    PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
    Plugin aoPlugin = pluginAccessor.getPlugin("com.atlassian.activeobjects.activeobjects-plugin");
    return aoPlugin;
  }

  Object getOracleImporter() throws Exception {
    ClassLoader classLoader = getAOClassLoader();
    Class<?> oracleImporterClass = classLoader.loadClass(
      "com.atlassian.activeobjects.backup.OracleSequencesAroundImporter");
    // Builds a new importer on each call from the plugin's error service and the current provider
    // and name converters. The PostgreSQL and SQL Server getters follow the same pattern with
    // their own arguments.
    return Hacks.instantiate(oracleImporterClass, getImportExportErrorService(), getEntityManager().getProvider(),
            getEntityManager().getNameConverters());
  }

  Object getPostgresImporter() throws Exception {
    ClassLoader classLoader = getAOClassLoader();
    Class<?> postgresImporterClass = classLoader.loadClass(
            "com.atlassian.activeobjects.backup.PostgresSequencesAroundImporter");
    return Hacks.instantiate(postgresImporterClass, getImportExportErrorService(), getEntityManager().getProvider());

  }

  Object getImportExportErrorService() throws Exception {
    Plugin aoPlugin = getAOPlugin();
    // getContainerAccessor is invoked by name, and the errorService bean is then taken from the
    // plugin's own container.
    ContainerAccessor containerAccessor = (ContainerAccessor) Hacks.callMethod(aoPlugin, "getContainerAccessor");
    return containerAccessor.getBean("errorService");
  }

  Object getSQLServerImporter() throws Exception {
    ClassLoader classLoader = getAOClassLoader();
    Class<?> sqlServerImporterClass = classLoader.loadClass(
            "com.atlassian.dbexporter.importer.SqlServerAroundTableImporter");
    return Hacks.instantiate(sqlServerImporterClass, getImportExportErrorService(),
            getEntityManager().getProvider().getSchema());
  }

  public interface PrePostProcessor {
    void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception;

    void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception;
  }

  /**
   * Serves databases that need no preparation. PostgresPrePostProcessor extends it to inherit the
   * empty enable step.
   */
  class EmptyPrePostProcessor implements PrePostProcessor {
    @Override
    public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      /* empty */
    }

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      /* empty */
    }

  }

  class OraclePrePostProcessor implements PrePostProcessor {
    @Override
    public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      Object importer = getOracleImporter();
      String tableName = getRawTableName(clazz);
      String idColumnName = getIdColumnName(clazz);
      Object context = getContext(getAOClassLoader(), tableName, idColumnName);
      // Enable and disable build the same context for one table and its ID column. They differ
      // only in the hook they call: doBefore here and doAfter when disabling.
      Hacks.callMethod(importer, "doBefore", context.getClass(), context);
    }

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      Object importer = getOracleImporter();
      String tableName = getRawTableName(clazz);
      String idColumnName = getIdColumnName(clazz);
      Object context = getContext(getAOClassLoader(), tableName, idColumnName);
      Hacks.callMethod(importer, "doAfter", context.getClass(), context);
    }

  }

  class PostgresPrePostProcessor extends EmptyPrePostProcessor {
    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      Object importer = getPostgresImporter();
      String tableName = getRawTableName(clazz);
      String idColumnName = getIdColumnName(clazz);
      // Nothing runs before manual inserts on PostgreSQL. Afterwards updateSequence gets the table
      // and ID column, and the String parameter types are passed explicitly so the matching method
      // is found.
      Hacks.callMethod(importer, "updateSequence", String.class, tableName, String.class, idColumnName);
    }

  }

  /**
   * Both hooks are empty, so nothing is changed around manual ID inserts on SQL Server.
   */
  class SQLServerPrePostProcessor implements PrePostProcessor {

    @Override
    public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      /* empty */
    }

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      /* empty */
    }

    private void setIdentityInsert(Class<? extends Entity> clazz, String onOff) throws Exception {
      Object sqlServerImporter = getSQLServerImporter();
      String tableName = getRawTableName(clazz);
      Method method = Hacks.getMethod(sqlServerImporter, "setIdentityInsert", Connection.class, String.class,
              String.class);
      try (Connection connection = myDbProvider.getConnection()) {
        method.invoke(sqlServerImporter, connection, tableName, onOff);
      }
    }

  }

  private class PrePostProcessorSupplier extends StrongLazyReference<PrePostProcessor> {
    @Override
    protected PrePostProcessor load() {
      // Chooses by the provider's runtime class, with PostgreSQL, Oracle and SQL Server checked
      // first. H2 is recognised by its class name string rather than by instanceof.
      DatabaseProvider provider = myDbProvider.getEntityManager().getProvider();
      PrePostProcessor result = null;
      try {
        if (provider instanceof PostgreSQLDatabaseProvider) {
          result = new PostgresPrePostProcessor();
        } else if (provider instanceof OracleDatabaseProvider) {
          result = new OraclePrePostProcessor();
        } else if (provider instanceof SQLServerDatabaseProvider) {
          result = new SQLServerPrePostProcessor();
        } else if (provider instanceof MySQLDatabaseProvider || provider instanceof HSQLDatabaseProvider
                || provider.getClass().getName().equals("net.java.ao.db.H2DatabaseProvider")) {
          result = new EmptyPrePostProcessor();
        }
      } catch (Exception ex) {
        throw new StorageSubsystemException(ex);
      }
      if (result == null) {
        // Reached for any provider not listed above, so an unknown database fails on first use
        // instead of silently getting the empty hooks.
        throw new StorageSubsystemException("Unsupported database provider: " + provider.getClass());
      }
      return result;
    }
  }
}
