/*
 * Adjusts per-table ID handling so that rows with explicit IDs can be written through Active
 * Objects on whichever database backs the entity manager. On first use a database-specific
 * processor is chosen by the provider's class. Public enable and disable calls are forwarded to
 * that processor. The Postgres and Oracle processors reach helper classes in the Active Objects
 * plugin through reflection, load them with that plugin's class loader, and build them with the
 * plugin's error service and the entity manager's provider. The table name and ID column name
 * passed to the helpers come from getRawTableName and getIdColumnName.
 */
package com.almworks.structure.commons.db;

import com.almworks.structure.commons.util.CommonHacks;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.module.ContainerAccessor;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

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
  private final StructureDatabaseProvider myDbProvider;
  private final PluginAccessor myPluginAccessor;
  /**
   * Singleton, as big part requires computations, no side effects
   */
  private final Supplier<PrePostProcessor> myPrePostProcessorSupplier = new PrePostProcessorSupplier();
  /**
   * Cached result of calculateQuoteString. The field is volatile and unlocked, so threads that
   * race on first use may each compute it, and the last write stays.
   */
  private volatile String myQuoteString;

  PrePostProcessors(StructureDatabaseProvider structureDatabaseProvider, PluginAccessor pluginAccessor) {
    myDbProvider = structureDatabaseProvider;
    myPluginAccessor = pluginAccessor;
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

  /**
   * Strips one layer of identifier quotes from the provider's table name. For example, with quote
   * " the name "AO_TABLE" becomes AO_TABLE. The length check leaves a name made only of the two
   * quotes, such as "", unchanged.
   */
  protected String getRawTableName(Class<? extends RawEntity<?>> clazz) {
    String tableName = myDbProvider.getTableName(clazz);
    String quote = getQuoteString();
    if (tableName.startsWith(quote) && tableName.endsWith(quote) && tableName.length() > quote.length() * 2) {
      tableName = tableName.substring(quote.length(), tableName.length() - quote.length());
    }
    return tableName;
  }

  protected String getIdColumnName(Class<? extends RawEntity<?>> clazz) {
    if (Entity.class.isAssignableFrom(clazz)) {
      return "ID";
    }

    for (Method m : clazz.getMethods()) {
      PrimaryKey pk = m.getAnnotation(PrimaryKey.class);
      if (pk != null) {
        String colName = pk.value();
        if (!StringUtils.isEmpty(colName))
          return colName;
      }
    }

    // Thrown when no public method carries a @PrimaryKey with a non-empty value.
    throw new StorageSubsystemException("No ID column found for " + clazz.getName());
  }
  private String getQuoteString() {
    String quoteString = myQuoteString;
    if (quoteString == null)
      myQuoteString = quoteString = calculateQuoteString();
    return quoteString;
  }

  private String calculateQuoteString() {
    // Asks the provider how it would quote a keyword and reads the quote from around it. If
    // getDatabaseIdentifier returns "SELECT", then left and right are both " and that is the
    // quote. If the keyword comes back bare, or the two sides differ, the JDBC metadata is used
    // instead.
    String keyword = "SELECT"; // unlikely to be a name of table
    String id = myDbProvider.getDatabaseIdentifier(keyword);
    if (!id.equals(keyword)) {
      int k = id.indexOf(keyword);
      if (k >= 0) {
        String left = id.substring(0, k);
        String right = id.substring(k + keyword.length());
        if (left.equals(right))
          return left;
      }
    }
    // The connection is opened only for the metadata lookup and is closed by try-with-resources. A
    // SQLException is logged rather than thrown.
    try (Connection con = myDbProvider.getConnection()) {
      return con.getMetaData().getIdentifierQuoteString();
    } catch (SQLException e) {
      logger.error("error getting quote string", e);
      return "";
    }
  }

  Object getIDColumn(ClassLoader classLoader, String idColumnName) throws Exception {
    // The helper classes belong to the Active Objects plugin, so callers must pass that plugin's
    // class loader. The fixed constructor arguments are passed through unchanged.
    Class<?> columnClass = classLoader.loadClass("com.atlassian.dbexporter.Column");
    return CommonHacks.instantiate(columnClass, idColumnName, 2, true, true, 0, 0);
  }

  Object getTable(ClassLoader classLoader, String tableName, String idColumnName) throws Exception {
    Class<?> tableClass = classLoader.loadClass("com.atlassian.dbexporter.Table");
    return CommonHacks.instantiate(tableClass, tableName, Arrays.asList(getIDColumn(classLoader, idColumnName)), Collections.emptyList());
  }

  Object getContext(ClassLoader classLoader, String tableName, String idColumnName) throws Exception {
    Class<?> contextClass = classLoader.loadClass("com.atlassian.dbexporter.Context");
    // The one-element table array is wrapped in an outer array. Because that outer array becomes
    // the varargs array, the inner array reaches the Context constructor as a single argument
    // instead of being spread into its elements.
    Object[] args = new Object[]{new Object[]{getTable(classLoader, tableName, idColumnName)}};
    return CommonHacks.instantiate(contextClass, args);
  }

  ClassLoader getAOClassLoader() {
    return getAOPlugin().getClassLoader();
  }

  private Plugin getAOPlugin() {
    return myPluginAccessor.getPlugin("com.atlassian.activeobjects.activeobjects-plugin");
  }

  /**
   * A new importer is built on each call. Nothing caches it between the enable and disable calls.
   */
  Object getOracleImporter() throws Exception {
    ClassLoader classLoader = getAOClassLoader();
    Class<?> oracleImporterClass = classLoader.loadClass("com.atlassian.activeobjects.backup.OracleSequencesAroundImporter");
    return CommonHacks.instantiate(oracleImporterClass, getImportExportErrorService(), getEntityManager().getProvider(), getEntityManager().getNameConverters());
  }

  Object getPostgresImporter() throws Exception {
    ClassLoader classLoader = getAOClassLoader();
    Class<?> postgresImporterClass = classLoader.loadClass("com.atlassian.activeobjects.backup.PostgresSequencesAroundImporter");
    return CommonHacks.instantiate(postgresImporterClass, getImportExportErrorService(), getEntityManager().getProvider());
  }

  /**
   * getContainerAccessor is called reflectively on the plugin. The errorService bean is then
   * looked up in the container it returns.
   */
  Object getImportExportErrorService() throws Exception {
    Plugin aoPlugin = getAOPlugin();
    ContainerAccessor containerAccessor = (ContainerAccessor) CommonHacks.callMethod(aoPlugin, "getContainerAccessor");
    return containerAccessor.getBean("errorService");
  }

  Object getSQLServerImporter() throws Exception {
    ClassLoader classLoader = getAOClassLoader();
    Class<?> sqlServerImporterClass = classLoader.loadClass("com.atlassian.dbexporter.importer.SqlServerAroundTableImporter");
    return CommonHacks.instantiate(sqlServerImporterClass, getImportExportErrorService(), getEntityManager().getProvider().getSchema());
  }

  /**
   * Postgres needs no work before explicit IDs are written. On disable, the helper's
   * updateSequence is given the unquoted table name and the ID column.
   */
  class PostgresPrePostProcessor extends EmptyPrePostProcessor {

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      Object importer = getPostgresImporter();
      String tableName = getRawTableName(clazz);
      String idColumnName = getIdColumnName(clazz);
      CommonHacks.callMethod(importer, "updateSequence", String.class, tableName, String.class, idColumnName);
    }
  }

  /**
   * Enable maps to the helper's doBefore and disable to doAfter, each with a freshly built
   * single-table Context. An enable call should therefore come before the matching disable for the
   * same class.
   */
  class OraclePrePostProcessor implements PrePostProcessor {
    @Override
    public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      Object importer = getOracleImporter();
      String tableName = getRawTableName(clazz);
      String idColumnName = getIdColumnName(clazz);
      Object context = getContext(getAOClassLoader(), tableName, idColumnName);
      CommonHacks.callMethod(importer, "doBefore", context.getClass(), context);
    }

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
      Object importer = getOracleImporter();
      String tableName = getRawTableName(clazz);
      String idColumnName = getIdColumnName(clazz);
      Object context = getContext(getAOClassLoader(), tableName, idColumnName);
      CommonHacks.callMethod(importer, "doAfter", context.getClass(), context);
    }
  }

  class SQLServerPrePostProcessor implements PrePostProcessor {
    @Override
    public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
    }

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {
    }

    /**
     * Opens a connection, passes it with the unquoted table name and the on/off string to the
     * importer's setIdentityInsert, and closes the connection after the call.
     */
    private void setIdentityInsert(Class<? extends Entity> clazz, String onOff) throws Exception {
      Object sqlServerImporter = getSQLServerImporter();
      String tableName = getRawTableName((Class) clazz);
      Method method = CommonHacks.getMethod(sqlServerImporter, "setIdentityInsert", Connection.class, String.class, String.class);
      try (Connection connection = myDbProvider.getConnection()) {
        method.invoke(sqlServerImporter, connection, tableName, onOff);
      }
    }
  }

  /**
   * No-op for both calls. PostgresPrePostProcessor extends it so that enable does nothing.
   */
  class EmptyPrePostProcessor implements PrePostProcessor {
    @Override
    public void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {

    }

    @Override
    public void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception {

    }
  }

  private class PrePostProcessorSupplier extends StrongLazyReference<PrePostProcessor> {
    @Override
    protected PrePostProcessor load() {
      // Picks the processor by the provider's runtime type. H2 is matched by class name, not
      // instanceof. MySQL, HSQL and H2 get the no-op processor.
      DatabaseProvider provider = myDbProvider.getEntityManager().getProvider();
      PrePostProcessor result = null;
      try {
        if (provider instanceof PostgreSQLDatabaseProvider) {
          result = new PostgresPrePostProcessor();
        } else if (provider instanceof OracleDatabaseProvider) {
          result = new OraclePrePostProcessor();
        } else if (provider instanceof SQLServerDatabaseProvider) {
          result = new SQLServerPrePostProcessor();
        } else if (provider instanceof MySQLDatabaseProvider || provider instanceof HSQLDatabaseProvider || provider.getClass().getName().equals("net.java.ao.db.H2DatabaseProvider")) {
          result = new EmptyPrePostProcessor();
        }
      } catch (Exception ex) {
        // Any exception thrown while building a processor is rethrown wrapped in
        // StorageSubsystemException.
        throw new StorageSubsystemException(ex);
      }
      if (result == null) {
        // Every provider type not matched above ends here, so an unknown database fails on first
        // use rather than silently skipping ID handling.
        throw new StorageSubsystemException("Unsupported database provider: " + provider.getClass());
      }
      return result;
    }
  }

  public interface PrePostProcessor {
    void enableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception;
    void disableManualIDsProcessing(Class<? extends RawEntity<?>> clazz) throws Exception;
  }
}
