/*
 * Owns the embedded Derby store behind the backend and its whole lifecycle. The store starts
 * lazily, on the first getPool or execute call. Start-up initializes DatabaseSetup once, prepares
 * the directory and system properties, loads the driver, does a warm-up open-and-shutdown, and
 * then starts a BackendPool checked with a test connection. execute runs each operation on a
 * pooled connection, commits it, and retries once after an SQLException. myLock guards myStarted
 * and myPool, while the volatile myStopped makes stop permanent; stop disposes the pool, shuts
 * Derby down and clears the thread locals and static state registered at start.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.almworks.jira.structure.util.Hacks;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.PluginRestarter;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javolution.context.Context;
import javolution.context.HeapContext;

import org.apache.derby.iapi.services.context.ContextService;
import org.apache.derby.iapi.services.i18n.MessageService;
import org.apache.derby.iapi.services.monitor.Monitor;
import org.apache.derby.iapi.util.InterruptStatus;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.io.JsonStringEncoder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCStructureBackendManager extends LifecycleAwareComponent implements StructureBackendManager {
  private static final Logger logger = LoggerFactory.getLogger(JDBCStructureBackendManager.class);
  /**
   * Gives each in-memory test database its own name: the first call yields
   * jdbc:derby:memory:structure1, the next structure2, so tests in one JVM never share data.
   */
  private static final AtomicInteger memoryDatabaseCounter = new AtomicInteger(0);
  private final JiraHome myJiraHome;

  private final DatabaseSetup mySetup = new DatabaseSetup();
  /**
   * Set once, either by the test constructor or by the first initializeDatabaseSetup, so
   * mySetup.initialize runs at most once.
   */
  private final AtomicBoolean mySetupInitialized = new AtomicBoolean(false);

  private final Object myLock = new Object();
  private boolean myStarted;           // managed by myLock
  private BackendPool myPool;          // managed by myLock

  /**
   * Volatile so checkStopped can read it without myLock; stop sets it and nothing clears it, so
   * after stop, start returns at once and execute throws StructureStoppedException.
   */
  private volatile boolean myStopped;

  /**
   * Filled by prepareShutdownWorkarounds after the pool starts successfully, and emptied by
   * cleanupEvilThreadLocals during stop.
   */
  private final List<Hacks.EvilThreadLocal> myEvilThreadLocals = new ArrayList<Hacks.EvilThreadLocal>();

  public JDBCStructureBackendManager(JiraHome jiraHome, PluginEventManager pluginEventManager, PluginAccessor pluginAccessor) {
    //noinspection deprecation
    super(pluginAccessor, pluginEventManager, "backend-manager");
    myJiraHome = jiraHome;
  }

  /**
   * Test-only path: setup is initialized eagerly and the flag set, so initializeDatabaseSetup
   * never reaches the null myJiraHome.
   */
  private JDBCStructureBackendManager(File home, Map<String, String> overrideProperties) {
    super(true);
    myJiraHome = null;
    mySetup.initialize(home, overrideProperties);
    mySetupInitialized.set(true);
  }

  @Override
  protected void startComponent() {
    initializeDatabaseSetup();
  }

  @Override
  protected void stopComponent() {
    stop();
  }

  private void initializeDatabaseSetup() {
    // compareAndSet lets startComponent, start and stop all call this while only the first caller
    // initializes.
    if (mySetupInitialized.compareAndSet(false, true)) {
      mySetup.initialize(myJiraHome.getHome(), null);
    }
  }

  /**
   * With a null home the properties select a fresh in-memory database and turn off directory
   * creation and the Derby home path; additionalProps is applied afterwards, so it can override
   * any of these.
   */
  static JDBCStructureBackendManager createForTests(File home, Map<String, String> additionalProps) {
    Map<String, String> props = new HashMap<String, String>();
    if (home == null) {
      // memory database
      props.put("structure.db.createPath", "false");
      props.put("structure.db.default.derby.system.home", "");
      props.put("structure.db.path", "");
      final String db = "jdbc:derby:memory:structure" + memoryDatabaseCounter.incrementAndGet();
      props.put("structure.db.URL", db + ";create=true");
    }
    if (additionalProps != null)
      props.putAll(additionalProps);

    final JDBCStructureBackendManager manager = new JDBCStructureBackendManager(home, props);
    manager.start();
    return manager;
  }

  public static JDBCStructureBackendManager createForTests() {
    return createForTests(null);
  }

  public static JDBCStructureBackendManager createForTests(File home) {
    return createForTests(home, null);
  }

  @NotNull
  public BackendPool getPool() throws SQLException {
    start();
    final BackendPool myPool;
    synchronized (myLock) {
      if (!myStarted || this.myPool == null || this.myPool.isDisposed())
      {
        throw new SQLException(this + " is not started");
      }
      // The pool reference is copied under the lock so the caller keeps a consistent pool even if
      // stop clears the field right after.
      myPool = this.myPool;
    }
    return myPool;
  }

  /**
   * Runs the operation with a pooled connection first; on an SQLException, unless stopped, it
   * builds a fresh connection, verifies the schema and commits, then retries once. If that
   * verification fails, the fresh connection is disposed and the retry borrows from the pool. A
   * second failure propagates. SQLExceptions become DataAccessException, and each
   * DataAccessException is logged, except that a stopped manager throws StructureStoppedException
   * instead.
   */
  public <T> T execute(StructureBackendOperation<T> operation) throws DataAccessException {
    checkStopped();
    try {
      try {
        BackendPool pool = getPool();
        T result;
        try {
          result = tryOperation(operation, null, pool);
        } catch (SQLException e) {
          // A failure caused by a concurrent stop surfaces as StructureStoppedException and is not
          // retried.
          checkStopped();
          if (!isRetryReasonable(e)) {
            throw e;
          }
          logger.warn(this + " retrying " + operation + ": " + e);
          JDBCStructureBackend newConnection = pool.createConnection();
          try {
            newConnection.verifySchema();
            newConnection.commit();
          } catch (SQLException ee) {
            logger.error(this + " problem verifying schema " + operation, e);
            pool.disposeConnection(newConnection);
            newConnection = null;
          }
          // A null newConnection makes tryOperation borrow a connection from the pool instead.
          result = tryOperation(operation, newConnection, pool);
        }
        return result;
      } catch (SQLException e) {
        throw new DataAccessException(e);
      }
    } catch (DataAccessException e) {
      // Rechecked here so errors caused by shutdown are reported as a stop, not logged as storage
      // problems.
      checkStopped();
      logDatabaseError(e);
      throw e;
    }
  }

  private void logDatabaseError(DataAccessException e) {
    String message = this + ": structure storage problem";
    final Throwable cause = e.getCause();
    if (cause instanceof SQLException) {
      final String sqlState = ((SQLException) cause).getSQLState();
      // Only SQL states listed in SQL_ERROR_ADDITIONAL_DESCRIPTIONS get the highlighted banner;
      // any other state is logged with the plain message.
      final String description = DatabaseSetup.SQL_ERROR_ADDITIONAL_DESCRIPTIONS.get(sqlState);
      if (description != null) {
        // error that we know something about, adding it to the log message to draw attention
        message += "\n\n" +
                "==================================================\n" +
                "Structure Plugin storage problem: " + description + " (SQL " + sqlState + ")\n" +
                "==================================================\n\n";
      }
    }
    logger.error(message, e);
  }

  public void validateLifecycle() {
    checkStopped();
  }

  private void checkStopped() {
    if (myStopped)
      throw new StructureStoppedException(this + " has been stopped");
  }

  private boolean isRetryReasonable(SQLException e) {
    // Returning true makes every SQLException eligible for the single retry in execute.
    return true;
  }

  /**
   * Returns true only when Schema.verifyIntegrity finds no problems; each problem, or an SQL error
   * during the check, is logged and yields false.
   */
  public static boolean checkIntegrity(Connection connection) {
    try {
      final Set<String> problems = Schema.verifyIntegrity(connection);
      if (problems.isEmpty())
        return true;
      logger.error("STRUCTURE DB integrity check failed");
      for (String string : problems) {
        logger.error("   -- " + string);
      }
    } catch (SQLException e) {
      logger.error("STRUCTURE DB integrity check failed", e);
    }
    return false;
  }

  private <T> T tryOperation(StructureBackendOperation<T> operation, JDBCStructureBackend newDb, BackendPool pool) throws SQLException {
    // A connection passed in by execute's retry is used as is; otherwise one is borrowed from the
    // pool.
    JDBCStructureBackend db = (newDb == null) ? pool.getConnection() : newDb;
    boolean success = false;
    try {
      if (Util.VERIFY_INTEGRITY)
        checkIntegrity(db.getConnection());
      final T result = operation.operation(db);
      if (Util.VERIFY_INTEGRITY)
        checkIntegrity(db.getConnection());
      // Commit happens before success is set, so a failing commit also sends the connection to
      // disposal.
      db.commit();
      success = true;
      return result;
    } finally {
      // Any exception, from the operation, the integrity check or the commit, disposes the
      // connection rather than returning a possibly broken one to the pool.
      if (!success)
        pool.disposeConnection(db);
      else
         pool.freeConnection(db);
    }
  }

  private void start() {
    synchronized (myLock) {
      // Start is attempted at most once: myStarted is set before the work, so a failed start is
      // not repeated, and a stopped manager never restarts.
      if (myStarted || myStopped)
        return;
      myStarted = true;
      try {
        initializeDatabaseSetup();
        createPath();
        // System properties are set before the driver is loaded so Derby sees them when it boots.
        setDatabaseProperties();
        loadDriver();
        if (mySetup.isShutdownWarmupDisabled()) {
          logger.warn("shutdown warmup disabled");
        } else {
          warmupShutdown();
          // The driver is loaded again after the warm-up shutdown so it is available when the pool
          // opens connections.
          loadDriver();
        }
        myPool = startPool();
        if (myPool == null)
          throw new SQLException(this + " cannot start connection pool");
        logger.warn("Structure Plugin # database started");
      } catch (Throwable e) {
        // ThreadDeath is rethrown; every other failure is logged and handed to
        // PluginRestarter.shutdown, and start itself does not throw.
        if (e instanceof ThreadDeath)
          throw (ThreadDeath)e;
        logger.error("Structure Plugin failed to start its database and will be DISABLED in a few seconds.", e);
        PluginRestarter.shutdown("\n\n" +
                "====================================================================================\n" +
                "Structure Plugin failed to start and was automatically DISABLED.\n" +
                "Error message: " + e.getMessage()+ "\n\n" +
               "Please fix the problem and enable the plugin again through the Plugin Manager.\n" +
                "If the problem persists, please contact support@vendor.example.\n" +
                "====================================================================================\n");
      }
    }
  }

  /**
   * Opens a connection once and then shuts the database down again, before the pool is started.
   */
  private void warmupShutdown() {
    // A failed warm-up connection skips the shutdown step entirely; a failed shutdown only logs a
    // warning.
    final String connectURL = mySetup.get("structure.db.URL");
    DerbyAccessStrategy das = mySetup.getDerbyAccessStrategy();
    Connection connection;
    try {
      connection = das.getConnection(connectURL);
      if (connection != null)
        connection.close();
    } catch (SQLException e) {
      logger.warn("could not warm up database for shutdown", e);
      return;
    }

    if (!shutdownDatabase()) {
      logger.warn("Structure Plugin: cannot warm up database for shutdown, upgrading plugin might be problematic");
    }
    logger.info("structure database warmed up for shutdown");
  }

  private BackendPool startPool() throws SQLException {
    // The pool is accepted only after a test connection passes: a read-only database is rejected,
    // the schema is verified and committed, and the connection goes back to the pool.
    BackendPool pool = new BackendPool(mySetup);
    JDBCStructureBackend test = null;
    boolean success = false;
    try {
      pool.warmUp();
      test = pool.getConnection();
      if (test.isReadOnly()) {
        throw new SQLException("Database is read-only: check that the disk is not full and that JIRA process can " +
            "write to directory " + mySetup.getPath("structure.db.path"));
      }
      test.verifySchema();
      test.commit();
      if (Util.VERIFY_INTEGRITY)
        test.checkIntegrity();
      pool.freeConnection(test);
      // Leak workarounds are registered only once the pool is known to work.
      prepareShutdownWorkarounds();
      test = null;
      success = true;
      return pool;
    } finally {
      if (!success) {
        // On failure the test connection and the pool are released and the database shut down;
        // errors here are logged so they do not hide the original exception.
        try {
          if (test != null)
            pool.disposeConnection(test);
          pool.dispose();
          shutdownDatabase();
          pool = null;
        } catch (Throwable e) {
          logger.error(this + " problem in finally ", e);
        }
      }
    }
  }

  private void loadDriver() throws Exception {
    // Without a driver property, nothing is loaded explicitly; otherwise instantiating the class
    // loads it, and a failure is logged and rethrown so start fails.
    String clazz = mySetup.get("structure.db.driver");
    if (clazz == null) {
      return;
    }
    logger.info(this + ": loading " + clazz);
    try {
      Class.forName(clazz).newInstance();
    } catch (Exception e) {
      logger.error(this + " cannot load " + clazz);
      throw e;
    }
  }

  private void setDatabaseProperties() {
    final String previousDerbyHome = System.getProperty("derby.system.home");
    final String derbyHome = mySetup.getPath("structure.db.default.derby.system.home");
    if (derbyHome != null) {
      // An empty previous value counts as unset; a different non-empty value is overwritten with a
      // warning, since the JVM-wide property is shared by every Derby user.
      if (previousDerbyHome != null && !previousDerbyHome.isEmpty() && !previousDerbyHome.equals(derbyHome)) {
        logger.warn(this + ": Apache Derby " + "derby.system.home" + " is set to to another directory: " + previousDerbyHome +
          "\n  Is another plugin also using Derby?" +
          "\n  Resetting " + "derby.system.home" + " to " + derbyHome);
      } else {
        logger.info(this + ": setting " + "derby.system.home" + " to " + derbyHome);
      }

      System.setProperty("derby.system.home", derbyHome);
    }

    // Every Derby system property from DatabaseSetup is then applied JVM-wide, whether or not a
    // home directory was configured.
    final Map<String,String> properties = DatabaseSetup.getDerbySystemProperties();
    for (Map.Entry<String, String> e : properties.entrySet()) {
      logger.debug(this + ": setting " + e.getKey() + " to " + e.getValue());
      System.setProperty(e.getKey(), e.getValue());
    }
  }

  private void createPath() {
    // In-memory test setups set this flag to false, so no directory is touched.
    if (!mySetup.getBoolean("structure.db.createPath"))
      return;
    String path = mySetup.getPath("structure.db.path");
    if (path == null) {
      logger.error(this + ": cannot create empty path");
      return;
    }
    File dir = new File(path);
    if (dir.exists()) {
      if (!dir.isDirectory())
        throw new RuntimeException(this + ": cannot initialize, " + dir + " is not a directory");
    } else {
      // The result of mkdirs is not used; the isDirectory check below decides success.
      dir.mkdirs();
      if (!dir.isDirectory())
        throw new RuntimeException(this + ": cannot initialize, failed to create directory " + dir);
    }
  }

  public String toString() {
    return "structure database";
  }

  public void stop() {
    try {
      // Setup is initialized here as well, so the shutdown URL and flags can be read even if the
      // store never started.
      initializeDatabaseSetup();
    } catch (Exception e) {
      // ignore, stop() should not throw
    }
    final BackendPool pool;
    synchronized (myLock) {
      // Only the first stop after a start proceeds. A failed start still counts as started, so its
      // stop runs the shutdown steps with a null pool.
      if (!myStarted)
        return;
      myStarted = false;
      myStopped = true;
      pool = myPool;
      myPool = null;
    }
    try {
      // The pool is disposed outside myLock, waiting up to 30000 ms; an interruption is
      // re-asserted on the thread rather than lost.
      if (pool != null)
        pool.disposeGracefully(30000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    boolean success = shutdownDatabase();
    // Cleanup is skipped only when structure.db.disableShutdownWorkaround is exactly "true".
    if (!"true".equals(mySetup.get("structure.db.disableShutdownWorkaround")))
      applyShutdownWorkarounds();
    logger.warn(success 
      ? "Structure Plugin # database shut down"
      : "Structure Plugin # database could not be shut down\n" +
      "POSSIBLE PROBLEM WITH STRUCTURE:\n" + 
      "To enable/upgrade Structure, it might be necessary to restart JIRA, because Structure database could not be properly shut down.");
  }

  /**
   * @return true, when database is shut down properly
   */
  private boolean shutdownDatabase() {
    // Without a shutdown URL this returns false. Success is signalled only by an SQLException with
    // one of the two codes checked below; a connection that opens normally counts as failure.
    final String url = mySetup.get("structure.db.URL.shutdown");
    if (url != null) {
      try {
        DerbyAccessStrategy das = mySetup.getDerbyAccessStrategy();
        Connection connection = das.getConnection(url);
      } catch (IllegalStateException e) {
        // An IllegalStateException is logged at info level and the method returns false.
        logger.info(this + ": caught " + e + ", probably system shuts down");
      } catch (SQLException e) {
        if (e.getErrorCode() == 50000 || e.getErrorCode() == 45000) {
          logger.info(this + ": " + e.getMessage());
          return true;
        }
        logger.warn(this + ": error shutting down with " + url, e);
      }
    }
    return false;
  }

  private void prepareDerbyLeakWorkaround() {
    // workaround for Derby memory leak
    try {
      // Reads Derby's static ContextService factory and its threadContextList by reflection; a
      // missing field raises an exception, which is caught below.
      Object contextService = Hacks.getStaticField(ContextService.class, "factory");
      if (contextService == null)
        throw new IllegalStateException("ContextService is null");
      ThreadLocal contexts = (ThreadLocal)Hacks.getField(contextService, "threadContextList");
      if (contexts == null)
        throw new IllegalStateException("ContextService.threadContextList is null");
      myEvilThreadLocals.add(new Hacks.EvilThreadLocal(contexts, "Derby ContextService.threadContextList"));
      Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, InterruptStatus.class, "exception");
    } catch (Throwable e) {
      if (e instanceof ThreadDeath)
        throw (ThreadDeath)e;
      logger.warn(this + " cannot prepare Derby memory leak workaround", e);
      logger.warn("\n**********\n" +
        "Please be aware that disabling/uninstalling Structure will not remove it from memory due to Derby db memory leak. You will need to restart JIRA. "+
        "Other than increased memory consumption, this has no side effects.");
    }
  }

  private void prepareJavolutionLeakWorkaround() {
    // workaround for Javolution memory leak
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, Context.class, "CURRENT");
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, HeapContext.class, "FACTORY_TO_ALLOCATOR");
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, HeapContext.class, "ACTIVE_ALLOCATORS");
  }

  private void prepareJacksonLeakWorkaround() {
    // clear Jackson thread-local caches for the same reason as Javolution
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, JsonFactory.class, "_recyclerRef");
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, JsonStringEncoder.class, "_threadEncoder");
  }

  private void prepareOurOwnLeakWorkaround() {
    // Registers BackendUtil's own marshaller thread locals.
    myEvilThreadLocals.add(new Hacks.EvilThreadLocal(BackendUtil.MARSHALLER, "BackendUtil#MARSHALLER"));
    myEvilThreadLocals.add(new Hacks.EvilThreadLocal(BackendUtil.UNMARSHALLER, "BackendUtil#UNMARSHALLER"));
  }

  private void prepareShutdownWorkarounds() {
    prepareDerbyLeakWorkaround();
    prepareJavolutionLeakWorkaround();
    prepareJacksonLeakWorkaround();
    prepareOurOwnLeakWorkaround();
  }

  private void applyShutdownWorkarounds() {
    // Thread locals are cleared first; then Derby's message service and monitor statics are reset,
    // and finally the Velocity cache is cleared.
    cleanupEvilThreadLocals();
    cleanupDerbyMessageService();
    clearMonitor();
    Hacks.clearVelocityCache();
  }

  private void clearMonitor() {
    try {
      // Failures are logged and ignored so the remaining cleanup steps still run.
      Monitor.setMonitor(null);
      Monitor.clearMonitor();
    } catch (Throwable e) {
      if (e instanceof ThreadDeath)
        throw (ThreadDeath) e;
      logger.warn("could not clear Derby monitor", e);
    }
  }

  private void cleanupDerbyMessageService() {
    try {
      MessageService.setFinder(null);
    } catch (Throwable e) {
      if (e instanceof ThreadDeath)
        throw (ThreadDeath) e;
      logger.warn("could not clear Derby message service", e);
    }
  }

  private void cleanupEvilThreadLocals() {
    Hacks.cleanupThreadLocals(myEvilThreadLocals);
    // Emptying the list means a later stop does not clear the same thread locals again.
    myEvilThreadLocals.clear();
    Hacks.cleanupJavolutionContexts();
  }
}
