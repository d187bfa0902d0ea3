/*
 * Moves old structure change history from the "history" table into history_v2 and its issue and
 * project reference tables, on a background daemon thread, working backwards in time in batches.
 * resumeMigration checks stored properties and whether the old table exists, then starts the
 * thread. run builds a MigrateProcedure on its own pooled connection, executes it, and in its
 * finally block records any error, releases the connection, opens the latch and calls the
 * controller. After each committed batch a timestamp marker is saved, so a later start resumes
 * where an earlier one stopped. stop sets a shared flag under myLock, which the worker polls
 * between steps.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.HierarchyStreamingUtils;
import com.almworks.jira.structure.util.StructureLockingException;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.IssueManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance drives at most one migration thread at a time, and its state is kept in the
 * volatile fields below.
 */
public class Schema20Migrator {
  private static final Logger logger = LoggerFactory.getLogger(Schema20Migrator.class);

  /**
   * Namespaces every property key of this class, so the marker is stored under
   * "schema20migrator:marker".
   */
  private static final String PREFIX = "schema20migrator:";
  /**
   * Timestamp of a history record behind which all records have already beem moved to new table.
   * If not present, no records has been yet migrated.
   */
  private static final String P_MIGRATION_MARKER = PREFIX + "marker";

  /**
   * If this property is != "true", migration needs to be executed.
   */
  private static final String P_MIGRATION_COMPLETED = PREFIX + "completed";

  /**
   * Contains stack trace of the last error during migration, if any. Next time migration takes place, if it stops on
   * same error, it won't be run anymore.
   */
  private static final String P_MIGRATION_LAST_ERROR = PREFIX + "lastError";

  /**
   * Contains number last migration failures with the same error message. If more than a few times, migration will
   * be not started anymore.
   */
  private static final String P_MIGRATION_LAST_ERROR_COUNT = PREFIX + "lastErrorCount";

  /**
   * isTooManyErrors compares the stored count with this using >=, so the third identical failure
   * in a row stops further starts.
   */
  private static final int SAME_ERROR_THRESHOLD = 3;

  /**
   * 15 seconds, in milliseconds, for the latch await in waitForMigrationFinished.
   */
  private static final long QUICK_SCHEMA_UPGRADE_TIMEOUT = 15 * 1000L;

  /**
   * Null when the given manager is not the JDBC implementation, and resumeMigration then returns
   * false without starting anything.
   */
  private final JDBCStructureBackendManager myBackendManager;

  /**
   * Created with count 1 for each started run, then counted down and cleared in run's finally
   * block, so waiters are released whatever the outcome.
   */
  private volatile CountDownLatch myLatch;
  /**
   * Set by resumeMigration and reset to null at the very end of run; while it is non-null a second
   * start is refused.
   */
  private volatile Thread myThread;
  /**
   * Guards myStopped and is the monitor the worker waits on between batches, so stop's notify can
   * cut that pause short.
   */
  private final Object myLock = new Object();

  private final BulkIssueProjectResolver myResolver;

  /**
   * Pool and dedicated connection of the running migration, set in createProcedure and cleared in
   * closeConnection; stop uses myBackend to cancel a running statement.
   */
  private volatile BackendPool myPool;
  private volatile JDBCStructureBackend myBackend;
  /**
   * Cleared after the finish callback, or by pingController after the first failed notification.
   */
  private volatile MigrationController myController;
  /**
   * Nothing here resets this once it is set, so after stop every later run of this instance ends
   * at its first checkStopped.
   */
  private volatile boolean myStopped;

  public Schema20Migrator(StructureBackendManager backendManager, IssueManager issueManager) {
    myBackendManager = backendManager instanceof JDBCStructureBackendManager
      ? (JDBCStructureBackendManager) backendManager
      : null;
    // Maps the issue ids found in each history forest to project ids during
    // reindexSecondaryTables.
    myResolver = new BasicIssueProjectCachingResolver(issueManager);
  }

  @Override
  public String toString() {
    // Serves as the worker thread's name and as the prefix of log messages.
    return "structure 2.0 migrator";
  }

  /**
   * Starts historical structure data migration, if needed. After finishing (either success or error), controller's
   * callback is called with one flag parameter indicating whether migration has finished successfully
   *
   * @param controller parent controller.
   * @return if migration has started
   */
  public synchronized boolean resumeMigration(MigrationController controller) {
    if (myBackendManager == null) {
      return false;
    }
    // A thread that is still registered, running or not yet cleared by run, blocks a second start.
    if (myThread != null) {
      return false;
    }
    logger.debug("checking if migration to schema 2.0 is needed");
    if (!isMigrationNeeded()) {
      return false;
    }
    // Without the old "history" table there is nothing to move, so the migration is marked
    // completed and later starts skip it at isMigrationNeeded.
    if (!isSchema14Detected()) {
      setMigrationCompleted();
      return false;
    }
    if (isTooManyErrors()) {
      complainOfTooManyErrors();
      return false;
    }
    logger.info("migration to schema 2.0 is needed - will start migrator thread");
    myController = controller;
    // The latch exists before the thread starts, so a waiter that sees isWorking true also finds a
    // latch to await.
    myLatch = new CountDownLatch(1);
    if (controller != null) {
      // This callback runs on the caller's thread, before the worker exists; the other two
      // callbacks come from the worker.
      controller.migrationStarted();
    }
    myThread = new Thread(new Runnable() {
      public void run() {
        Schema20Migrator.this.run();
      }
    });
    myThread.setName(toString());
    // Lower priority and daemon status keep the migration from competing with request threads or
    // holding up JVM exit.
    myThread.setPriority(Thread.NORM_PRIORITY - 1);
    myThread.setDaemon(true);
    myThread.start();
    return true;
  }

  public synchronized boolean isWorking() {
    Thread thread = myThread;
    return thread != null && thread.isAlive();
  }

  /**
   * Waits at most 15 seconds until the migration procedure is finished.
   *
   * @throws StructureLockingException in case if the migration is still in progress.
   */
  public void waitForMigrationFinished() throws StructureLockingException {
    if (!isWorking()) {
      /* no migration in progress */
      return;
    }
    try {
      // run's unlatch sets the field to null concurrently, so a local copy is checked and then
      // awaited.
      final CountDownLatch latch = myLatch; // just in case - to be null-pointer-safe!
      if (latch == null)
        return;
      // await returns false only when 15 seconds pass without the countdown, and that timeout is
      // reported to the caller as a locking failure.
      if (!latch.await(QUICK_SCHEMA_UPGRADE_TIMEOUT, TimeUnit.MILLISECONDS))
        throw new StructureLockingException("Structure schema 2.0 migration process is in progress! " +
          "Sorry, it takes some time. Please retry your operation later or check with your JIRA administrator.");
    } catch (InterruptedException e) {
      // Restores the interrupt status that await cleared, before turning the interruption into a
      // locking exception.
      Thread.currentThread().interrupt();
      throw new StructureLockingException("Structure schema 2.0 migration process is in progress! " +
        "Interrrupted while waiting for it to finish.");
    }
  }

  private boolean isTooManyErrors() {
    return Boolean.TRUE.equals(myBackendManager.execute(new StructureBackendOperation<Boolean>() {
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        // The stored count of consecutive identical failures is compared with the threshold, with
        // 0 as the default.
        return Util.lv(backend.getProperty(P_MIGRATION_LAST_ERROR_COUNT), 0) >= SAME_ERROR_THRESHOLD;
      }
    }));
  }

  private void complainOfTooManyErrors() {
    logger.warn("\n\nStructure schema 2.0 migration process will NOT START." +
      "\nIt was run before several times and resulted each time in the same error." +
      "\nStructure change history may not have been converted from previous Structure version." +
      "\nPlease consult support@plugin-vendor.example for further advice.\n\n");
  }

  public void stop() {
    // The flag is set and notify called under myLock, so a worker waiting in yield wakes at once
    // instead of sleeping out its 200 ms; a repeated call returns here.
    synchronized(myLock) {
      if (myStopped) return;
      myStopped = true;
      myLock.notify();
    }
    logger.info("stopping " + this);
    JDBCStructureBackend backend = myBackend;
    if (backend != null) {
      // Cancelling the running statement makes it fail with a cancellation SQLException, which run
      // counts as a stop rather than an error.
      backend.cancel();
    }
    Thread thread = myThread;
    if (thread != null) {
      try {
        // The worker gets up to one second to notice the flag and finish its cleanup.
        thread.join(1000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      try {
        // A worker still alive is interrupted; in yield this raises InterruptedException, which
        // run also treats as a stop.
        if (thread.isAlive())
          thread.interrupt();
      } catch (Exception e) {
        // crap happens
      }
    }
  }

  private void setMigrationCompleted() {
    // Runs through the manager's own backend, not the migration connection; the marker and error
    // properties are cleared because they only mean something while migration is unfinished.
    myBackendManager.execute(new StructureBackendOperation<Object>() {
      public Object operation(StructureBackend backend) throws DataAccessException {
        backend.setProperty(P_MIGRATION_COMPLETED, "true");
        backend.setProperty(P_MIGRATION_MARKER, null); // no marker when migration completed
        backend.setProperty(P_MIGRATION_LAST_ERROR_COUNT, null);
        backend.setLargeProperty(P_MIGRATION_LAST_ERROR, null);
        return null;
      }
    });
  }

  public boolean isMigrationNeeded() {
    return Boolean.TRUE.equals(myBackendManager.execute(new StructureBackendOperation<Boolean>() {
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        // Any value other than exactly "true", including an absent property, means the migration
        // still has to run.
        return !"true".equals(backend.getProperty(P_MIGRATION_COMPLETED));
      }
    }));
  }

  private boolean isSchema14Detected() {
    return Boolean.TRUE.equals(myBackendManager.execute(new StructureBackendOperation<Boolean>() {
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        // The cast relies on the manager being the JDBC implementation, which resumeMigration
        // checked before calling this.
        return BackendUtil.isTablePresent(((JDBCStructureBackend)backend).getConnection(), "history");
      }
    }));
  }

  private void run() {
    boolean success = false;
    boolean stopped = false;
    Throwable error = null;
    try {
      // The worker thread uses this class's loader as its context loader while it runs.
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

      // createProcedure stores myPool and myBackend before execute starts, so the finally block
      // can release the connection even when execute fails.
      MigrateProcedure procedure = createProcedure();
      procedure.execute();
      success = true;
    } catch (MigrationStoppedException e) {
      stopped = true;
    } catch (InterruptedException e) {
      stopped = true;
    } catch (DataAccessException e) {
      Throwable cause = e.getCause();
      if (cause instanceof SQLException && BackendUtil.isStatementCancelledException((SQLException) cause)) {
        stopped = true;
      } else {
        error = e;
      }
    } catch (SQLException e) {
      if (BackendUtil.isStatementCancelledException(e)) {
        stopped = true;
      } else {
        error = e;
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      error = e;
    } finally {
      // recordError needs myBackend, so it must come before closeConnection; waiters are released
      // before the controller callback, and myThread is cleared last so isWorking stays true until
      // cleanup is done.
      recordError(error);
      logResult(success, stopped, error);
      closeConnection();
      unlatch();
      notifyController(myController, success);
      myController = null;
      myThread = null;
    }
  }

  private void unlatch() {
    CountDownLatch latch = myLatch;
    if (latch != null) {
      latch.countDown();
      // Clearing the field makes waitForMigrationFinished return at once instead of awaiting a
      // spent latch.
      myLatch = null;
    }
  }

  private void closeConnection() {
    JDBCStructureBackend backend = myBackend;
    if (backend != null) {
      // Rolls back any uncommitted batch and checkpoints before the connection goes back to the
      // pool for disposal.
      flushDatabase(backend.getConnection());
      BackendPool pool = myPool;
      if (pool != null) {
        pool.disposeConnection(backend);
      }
      myBackend = null;
      myPool = null;
    }
  }

  /**
   * Identical consecutive failures are counted so that resumeMigration can refuse to start once
   * the count reaches SAME_ERROR_THRESHOLD.
   */
  private void recordError(Throwable error) {
    if (error == null) {
      // successful completion
      return;
    }
    JDBCStructureBackend backend = myBackend;
    if (backend == null) {
      // should never happen
      return;
    }
    try {
      StringWriter sw = new StringWriter();
      error.printStackTrace(new PrintWriter(sw));
      // The full text, the exception string plus its stack trace, is compared, so any difference
      // in message or trace counts as a new error.
      String thisError = error.toString() + "\n" + sw.toString();
      String lastError = backend.getLargeProperty(P_MIGRATION_LAST_ERROR);
      int count = 1;
      // Example: a stored count of 2 and the same text give 1 + 2 = 3, which meets the threshold,
      // and the next resumeMigration refuses to start; a different text is stored and the count
      // restarts at 1.
      if (thisError.equals(lastError)) {
        // same error repeats
        count += Util.lv(backend.getProperty(P_MIGRATION_LAST_ERROR_COUNT), 0);
      } else {
        // new error
        backend.setLargeProperty(P_MIGRATION_LAST_ERROR, thisError);
      }
      backend.setProperty(P_MIGRATION_LAST_ERROR_COUNT, String.valueOf(count));
      // Committed on the migration connection before closeConnection rolls back and disposes it.
      backend.commit();
    } catch (Exception e) {
      // A failure to store the error is only logged at debug level, so cleanup in run's finally
      // block continues.
      logger.debug("cannot set migration error properties", e);
    }
  }

  private void notifyController(MigrationController controller, boolean success) {
    try {
      if (controller != null) controller.migrationFinished(success);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      // Callback failures are logged instead of thrown, so run's finally block still clears
      // myController and myThread.
      logger.error("error in callback", e);
    }
  }

  private void logResult(boolean success, boolean stopped, Throwable error) {
    try {
      // Success takes precedence over stopped, and stopped over error; logging failures are
      // swallowed so cleanup continues.
      if (success) {
        logSuccessMessage();
      } else if (stopped) {
        logStoppedMessage();
      } else {
        logErrorMessage(error);
      }
    } catch(ThreadDeath e) {
      throw e;
    } catch(Throwable e) {
      // ignore
    }
  }

  private void logErrorMessage(Throwable error) {
    StringBuilder r = new StringBuilder("\n\nERROR during Structure schema 2.0 migration process.");
    if (error != null) {
      r.append("\nException: ").append(error.toString());
    }
    r.append("\nStructure should be in usable state, but not the whole structure change history is available." +
      "\nNext time Structure boots, it will attempt to migrate history from old database again.\n\n");
    logger.error(r.toString(), error);
  }

  private void logSuccessMessage() {
    logger.warn("\n\nCOMPLETED Structure schema 2.0 migration process successfully." +
      "\nYou now have full history of structure changes accessible.\n\n");
  }

  private MigrateProcedure createProcedure() throws SQLException {
    // Migration runs on a connection created from the pool for this run, not through the manager's
    // execute, and closeConnection disposes it.
    BackendPool pool = myBackendManager.getPool();
    myPool = pool;
    JDBCStructureBackend backend = pool.createConnection();
    myBackend = backend;
    // When the backend runs its speed-up handler, the migration stops as if stop had been called.
    backend.setSpeedUpHandler(new Runnable() {
      public void run() {
        Schema20Migrator.this.stop();
      }
    });
    return new MigrateProcedure(backend);
  }

  private void flushDatabase(Connection con) {
    try {
      // Each of the two steps is guarded on its own, so a failed rollback still lets the
      // checkpoint run.
      con.rollback();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      // we try
    }
    try {
      BackendUtil.checkpoint(con);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.error("error doing database checkpoint", e);
    }
  }

  private void logStoppedMessage() {
    logger.warn(
      toString() +
        "\n\nSTOPPING Structure schema 2.0 migration by request." +
        "\nMigration will continue next time Structure boots.\n\n");
  }

  /**
   * Unchecked, so checkStopped can throw it from any method of the procedure without declaring it.
   */
  public static class MigrationStoppedException extends RuntimeException {}

  /**
   * Holds the counters and the marker of one run; execute is called once per instance, on the
   * worker thread.
   */
  private class MigrateProcedure {
    /**
     * The index name the old schema is expected to have; another fitting index is still used, with
     * a warning.
     */
    private static final String DEFAULT_HISTORY_INDEX = "history_timestamp_sort";

    /**
     * Fixed pattern and US locale for timestamps in log lines, while myLocaleFormat uses the
     * default locale's short style for the ETA.
     */
    private final DateFormat myRecordsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private final DateFormat myLocaleFormat;

    private final static long REPORT_PERIODICITY = 30 * 1000;
    /**
     * Target row count per transaction; one batch can move more when several rows share its oldest
     * timestamp.
     */
    private static final int ROWS_PER_BATCH = 2000;
    private static final long SLEEP_TIME = 200L;
    private final JDBCStructureBackend myBackend;
    private final Connection myConnection;
    /**
     * Inserted right after "FROM history" in the SQL. Its newline matters: when
     * determineHistoryIndexName sets a "--" index hint here, the newline ends that comment so the
     * WHERE clause that follows is not swallowed.
     */
    private String myIndexSuffix = "\n";

    /**
     * Rows in the old table at start, and rows still to move (those below the marker), which is
     * the denominator for the progress of this run.
     */
    private long myTotalRowCount;
    private long myWorkRowCount;
    private long myMovedRowCount;
    /**
     * Oldest and newest old-table timestamps; the newest + 1 is the upper bound of the first
     * batch.
     */
    private long myFullSpanFrom;
    private long myFullSpanTo;

    /**
     * All rows with timestamp > myCurrentMarker has been already moved. Tx-wise, rows are atomically moved in new table,
     * then myCurrentMarker is moved back, then transaction is committed.
     */
    private long myCurrentMarker;
    private long myMoveStartedTime;
    private long myLastReportTime;

    /**
     * Cumulative counts of committed batches and inserted rows, used for the stats line and for
     * controller pings.
     */
    private long myTotalTransactions;
    private long myTotalInserts;

    public MigrateProcedure(JDBCStructureBackend backend) {
      myBackend = backend;
      myConnection = backend.getConnection();
      myLocaleFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    @Override
    public String toString() {
      return Schema20Migrator.this.toString();
    }

    public void execute() throws Exception {
      // The schema check is committed on its own before counting starts, so the first batch's
      // rollback in upgradeBatch cannot undo it.
      Schema.verifySchema(myBackend);
      myConnection.commit();

      myTotalRowCount = queryLong("SELECT COUNT(*) FROM history");
      myWorkRowCount = myTotalRowCount;
      myCurrentMarker = getMarker();
      // A positive marker means an earlier run already moved everything at or above it, so only
      // older rows remain to count.
      if (myCurrentMarker > 0) {
        // only to marker
        myWorkRowCount = queryLong("SELECT COUNT(*) FROM history WHERE timestamp < ?", myCurrentMarker);
      }
      // With no rows left the batch loop is skipped, and the method goes straight to dropping the
      // table and marking completion.
      if (myWorkRowCount > 0) {
        // if there are no rows at all, not even 1, don't try to move anything
        myFullSpanFrom = queryLong("SELECT MIN(timestamp) FROM history");
        myFullSpanTo = queryLong("SELECT MAX(timestamp) FROM history");
        logStartingMessage();
        determineHistoryIndexName();
        myMoveStartedTime = System.currentTimeMillis();
        // Each pass commits one batch; the stop flag is checked first, and the pause afterwards
        // leaves the database to other work.
        for (;;) {
          checkStopped();
          int rowsMoved = upgradeBatch();
          if (rowsMoved <= 0) {
            report(true);
            break; // finished
          }
          myTotalTransactions++;
          myMovedRowCount += rowsMoved;
          report(false);
          pingController();
          this.yield();
        }
      }
      // If the drop throws, completion is never set, so the next start goes through execute again
      // with the saved marker.
      BackendUtil.dropTable(myConnection, "history");
      setMigrationCompleted();
    }

    private void yield() throws InterruptedException {
      synchronized (myLock) {
        // Waits on myLock for up to 200 ms; stop's notify ends the wait early, and an interrupt
        // throws InterruptedException, which run counts as a stop.
        myLock.wait(SLEEP_TIME);
      }
    }

    private void pingController() {
      MigrationController controller = myController;
      if (controller != null) {
        try {
          // Passes the cumulative number of committed batches; after an exception the controller
          // is dropped, so it is not notified again in this run.
          controller.migrationChangedDatabase(myTotalTransactions);
        } catch (Exception e) {
          logger.warn("exception when notifying controller", e);
          myController = null;
        }
      }
    }

    private void report(boolean force) {
      long now = System.currentTimeMillis();
      // Unforced reports are throttled to one every 30 seconds; myLastReportTime starts at 0, so
      // the first call always reports.
      if (!force && now - myLastReportTime < REPORT_PERIODICITY) {
        return;
      }
      myLastReportTime = now;
      if (myWorkRowCount <= 0) {
        return;
      }
      double jobProgress = ((double) myMovedRowCount) / ((double) myWorkRowCount);
      long elapsed = now - myMoveStartedTime;
      // A zero elapsed time would divide by zero in the rate calculations below.
      if (elapsed <= 0) {
        return;
      }
      StringBuilder sb = new StringBuilder("Structure migration ===========> ");
      long alreadyDone = Math.max(0, myTotalRowCount - myWorkRowCount);
      // Example: 10000 total rows, a resume with 4000 left and 1000 moved give alreadyDone 6000,
      // and (1000 + 6000) / (4000 + 6000) = 70%.
      double absoluteProgress =
        ((double) (myMovedRowCount + alreadyDone)) / ((double) (myWorkRowCount + alreadyDone));
      sb.append(Math.max(0, Math.min(100, Math.round(absoluteProgress * 100))))
        .append("% done, ");
      sb.append("went back to: ").append(formatTimestamp(myCurrentMarker));
      // The ETA is skipped below 0.1% progress, where elapsed / progress would give a wildly large
      // estimate.
      if (Math.abs(jobProgress) > 0.001) {
        // Example: progress 0.25 after 60 s gives 240 s total, so 180 s remain; that is over a
        // minute and under 30, so the ETA is rounded up to the next whole minute.
        long estimated = Math.round(elapsed / jobProgress) - elapsed;
        if (estimated < 60 * 1000) {
          sb.append(", almost done!");
        } else {
          long eta = now + estimated;
          if (estimated > 30 * 60 * 1000L) {
            // Estimates longer than 30 minutes are rounded up to the next 10-minute boundary
            // instead.
            eta = (eta/(10 * 60 * 1000L) + 1) * (10 * 60 * 1000L);
          } else {
            eta = (eta / (60 * 1000L) + 1) * (60 * 1000L);
          }
          sb.append(", ETA ").append(myLocaleFormat.format(new Date(eta)));
        }
      }
      logger.warn(sb.toString());
      if (logger.isInfoEnabled()) {
        // The inserts-per-second figure uses integer division, so it is truncated.
        logger.info(String.format("migration stats: %d transactions @ %.3f tps, %d inserts @ %d ips, total rows moved: %d",
          myTotalTransactions, myTotalTransactions * 1000.0 / elapsed, myTotalInserts, myTotalInserts * 1000 / elapsed,
          myMovedRowCount));
      }
    }

    private int upgradeBatch() throws SQLException {
      checkStopped();

      // Discards any leftover uncommitted work, so the batch starts a clean transaction.
      myConnection.rollback();
      boolean success = false;
      int rowsMoved;
      try {
        long to = myCurrentMarker;
        // On the first batch no marker exists; the newest timestamp + 1 makes the newest rows
        // satisfy "timestamp < to".
        if (to <= 0)
          to = myFullSpanTo + 1;
        // When no rows remain below to, MIN over the empty set is SQL NULL, which getLong reads as
        // 0, so moveRows finds nothing and execute's loop ends.
        long from = getBatchStartTimestamp(to);
        assert from <= to : from + " " + to;
        // Moving the rows, reindexing them, and advancing and saving the marker all go into one
        // commit, so an interrupted batch leaves neither the moved rows nor a moved marker.
        rowsMoved = moveRows(from, to);
        reindexSecondaryTables();
        myCurrentMarker = from;
        saveMarker();
        myConnection.commit();
        success = true;
      } finally {
        // Runs on success and failure alike; on failure the exception still propagates to run
        // after cleanup.
        finishBatch(success);
      }
      return rowsMoved;
    }

    private void finishBatch(boolean success) {
      try {
        // stop may have closed the connection; nothing can be rolled back or checkpointed then.
        if (myConnection.isClosed()) return; // we are stopping
        if (!success) {
          // rollback already happened in upgradeBatch, here we check dirty state
          try {
            myConnection.rollback();
          } catch (SQLException e) {
            logger.error("rollback error", e);
          }
        }
        // The database is checkpointed after every batch.
        BackendUtil.checkpoint(myConnection);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.error("batch finalization error", e);
      }
    }

    private void saveMarker() {
      // Written before the commit in upgradeBatch, as the last step of the batch transaction.
      myBackend.setProperty(P_MIGRATION_MARKER, String.valueOf(myCurrentMarker));
    }

    private void reindexSecondaryTables() throws SQLException {
      PreparedStatement mainSearch = null;
      PreparedStatement deleteIssueRefs = null;
      PreparedStatement deleteProjectRefs = null;
      PreparedStatement insertIssueRef = null;
      PreparedStatement insertProjectRef = null;
      ResultSet rs = null;
      try {
        // Selects the rows that moveRows stamped with flags 3, using a Derby index hint and an
        // updatable cursor so each row's flag can be reset in place.
        mainSearch = myConnection.prepareStatement("SELECT hid, timestamp, forest, flags " +
          " FROM history_v2 -- DERBY-PROPERTIES index = history_v2_i_f \n" +
          " WHERE flags = 3" +
          " FOR UPDATE OF flags",
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        deleteIssueRefs = myConnection.prepareStatement("DELETE FROM history_v2_issues WHERE hid = ?");
        deleteProjectRefs = myConnection.prepareStatement("DELETE FROM history_v2_projects WHERE hid = ?");
        insertIssueRef = myConnection.prepareStatement(
          "INSERT INTO history_v2_issues (hid, issue, timestamp) VALUES (?, ?, ?)");
        insertProjectRef = myConnection.prepareStatement(
          "INSERT INTO history_v2_projects (hid, project, timestamp) VALUES (?, ?, ?)");
        rs = mainSearch.executeQuery();
        while (rs.next()) {
          checkStopped();
          int hid = rs.getInt(1);
          long timestamp = rs.getLong(2);
          Forest forest = HierarchyStreamingUtils.loadForest(rs, 3, false);
          // A forest that cannot be loaded is skipped with its flag left at 3, so the next batch's
          // scan meets it again.
          if (forest == null) {
            // malformed forest in database, actual should never happen - no reason to to anything about it
            logger.debug("bad forest in structure history, hid " + hid);
            continue;
          }
          LongArray issues = new LongArray(forest.getIssues());
          // Sorting and removing duplicates inserts each issue id once per history row; the
          // resolver then returns one entry per project.
          issues.sortUnique();
          updateReferents(deleteIssueRefs, insertIssueRef, hid, timestamp, issues);
          LongList projects = myResolver.getUniqueProjectIdList(issues);
          updateReferents(deleteProjectRefs, insertProjectRef, hid, timestamp, projects);
          // Resetting flags to 0 marks the row as reindexed, so later batches do not process it
          // again.
          rs.updateShort(4, (short) 0);
          rs.updateRow();
        }
      } finally {
        Util.close(mainSearch, rs);
        Util.close(insertIssueRef, null);
        Util.close(insertProjectRef, null);
        Util.close(deleteIssueRefs, null);
        Util.close(deleteProjectRefs, null);
      }
    }

    private void updateReferents(PreparedStatement delete, PreparedStatement insert, int hid, long timestamp, LongList entities) throws SQLException {
      // Existing references for the hid are deleted first, so reprocessing a row does not
      // duplicate them; with an empty list, deletion is all that happens.
      delete.setInt(1, hid);
      delete.executeUpdate();
      if (!entities.isEmpty()) {
        insert.setInt(1, hid);
        insert.setLong(3, timestamp);
        // hid and timestamp stay bound, and only the entity column changes per insert.
        for (LongIterator ii : entities) {
          insert.setLong(2, ii.value());
          insert.executeUpdate();
          myTotalInserts++;
        }
      }
    }

    private int moveRows(long from, long to) throws SQLException {
      checkStopped();
      PreparedStatement st = null;
      try {
        // Copies the half-open range [from, to) and sets flags to 3 so reindexSecondaryTables
        // picks the new rows up; usernames pass through the database function username_to_userkey.
        st = myConnection.prepareStatement(
          "INSERT INTO history_v2 (timestamp, structure, fversion, username, synchronizer, action, forest, pathFrom, " +
            "afterFrom, pathTo, afterTo, moveDirection, flags) \n" +
            "SELECT timestamp, structure, fversion, username_to_userkey(username), synchronizer, action, forest, " +
            "pathFrom, afterFrom, pathTo, afterTo, moveDirection, 3 \n" +
            "FROM history " +
            myIndexSuffix +
            "WHERE timestamp >= ? AND timestamp < ?\n" +
            "ORDER BY timestamp DESC");
        st.setLong(1, from);
        st.setLong(2, to);
        int rows = st.executeUpdate();
        myTotalInserts += rows;
        return rows;
      } finally {
        Util.close(st, null);
      }
    }

    /**
     * Returns the earliest timestamp among at most ROWS_PER_BATCH records that are earlier than the given timestamp.
     */
    private long getBatchStartTimestamp(long to) throws SQLException {
      checkStopped();
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = myConnection.prepareStatement(
          "SELECT MIN(timestamp) FROM \n" +
            "( SELECT timestamp\n" +
            "  FROM history " + myIndexSuffix +
            "  WHERE timestamp < ?\n" +
            "  ORDER BY timestamp DESC\n" +
            "  FETCH FIRST ? ROWS ONLY\n" +
            ") T");
        st.setLong(1, to);
        st.setInt(2, ROWS_PER_BATCH);
        rs = st.executeQuery();
        // Returns 0 when no row comes back, and an SQL NULL also reads as 0 through getLong.
        if (!rs.next()) return 0;
        return rs.getLong(1);
      } finally {
        Util.close(st, rs);
      }
    }

    private long queryLong(String sql, Object... params) throws SQLException {
      checkStopped();
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = myConnection.prepareStatement(sql);
        // Parameters are bound in order to the "?" placeholders, as in the marker-bounded count in
        // execute.
        if (params != null && params.length > 0)
          BackendUtil.setParameters(st, Arrays.asList(params));
        rs = st.executeQuery();
        if (!rs.next()) return 0;
        return rs.getLong(1);
      } finally {
        Util.close(st, rs);
      }
    }

    private void checkStopped() {
      // Called at the start of every database step, so a stop takes effect between statements and
      // never inside one.
      if (myStopped) throw new MigrationStoppedException();
    }

    private long getMarker() {
      // execute treats a result of 0 or less as a fresh start.
      return Util.lv(myBackend.getProperty(P_MIGRATION_MARKER), 0);
    }

    private void logStartingMessage() {
      StringBuilder sb = new StringBuilder(toString()).append("\n\n");
      // A saved marker means an earlier run was interrupted, so the text says RESUMING.
      if (myCurrentMarker <= 0) {
        sb.append("STARTING Structure schema 2.0 migration process.\n");
      } else {
        sb.append("RESUMING Structure schema 2.0 migration process.\n");
      }
      sb.append("Activity streams and structure history might contain only partial data until migration finishes.\n");
      sb.append("Total number of history records: ").append(myTotalRowCount).append('\n');
      sb.append("History recorded:                ")
        .append("from ").append(formatTimestamp(myFullSpanTo))
        .append(" back to ").append(formatTimestamp(myFullSpanFrom)).append('\n');
      if (myCurrentMarker > 0) {
        sb.append("Records left to be migrated:     ").append(myWorkRowCount).append('\n');
        sb.append("Time span to be migrated:        ")
          .append("from ").append(formatTimestamp(myCurrentMarker))
          .append(" back to ").append(formatTimestamp(myFullSpanFrom)).append('\n');
      }
      sb.append("\n");
      if (DatabaseSetup.isVerboseLoggingTurnedOn()) {
        sb.append("WARNING! Derby verbose logging is turned ON. The speed of migration will be 5-10 times slower.\n")
          .append(
            "         You can disable Structure, turn off verbose logging, then enable Structure to resume migration.\n")
          .append(
            "         To turn off verbose logging, set \"structure.derby.verbose.log\" system property to \"false\", OR:\n")
          .append(
            "         - make sure log level for com.almworks.jira.structure and sub-packages is not DEBUG nor TRACE\n")
          .append(
            "         - system properties atlassian.dev.mode and jira.dev.mode are not set to \"true\".\n\n");
      }
      logger.warn(sb.toString());
    }

    private String formatTimestamp(long t) {
      // 0 prints "-", which covers an absent marker and an empty MIN result.
      return t == 0 ? "-" : myRecordsDateFormat.format(new Date(t));
    }

    /**
     * Looks for a single-column index on timestamp in descending order, which suits the descending
     * "timestamp <" scans in moveRows and getBatchStartTimestamp.
     */
    private void determineHistoryIndexName() {
      checkStopped();
      try {
        DatabaseMetaData metaData = myConnection.getMetaData();
        // The table name is passed in upper case, the form Derby uses for unquoted identifiers in
        // its catalog.
        ResultSet rs = metaData.getIndexInfo(null, null, "HISTORY", false, false);
        Set<String> candidates = new HashSet<String>();
        Map<String, Integer> columnCount = new HashMap<String, Integer>();
        while (rs.next()) {
          String name = rs.getString("INDEX_NAME");
          Integer count = columnCount.get(name);
          // Columns are counted per index, so a multi-column index that includes timestamp DESC
          // can be rejected below.
          columnCount.put(name, count == null ? 1 : count + 1);
          String columnName = rs.getString("COLUMN_NAME");
          boolean descending = "D".equalsIgnoreCase(rs.getString("ASC_OR_DESC"));
          if ("timestamp".equalsIgnoreCase(columnName) && descending) {
            candidates.add(name);
          }
        }
        String indexName = null;
        for (String candidate : candidates) {
          // Only an index whose sole column is timestamp DESC qualifies; if several do, the one
          // picked depends on HashSet order.
          if (Integer.valueOf(1).equals(columnCount.get(candidate))) {
            indexName = candidate;
            break;
          }
        }
        if (indexName == null) {
          logger.warn(this + "\n\n" +
            "Structure migration issue: table HISTORY in old schema does not fitting index (TIMESTAMP DESC), migration might take A LOT of time if there are a lot of records.\n" +
            "Consider stopping the plugin and creating an index with\n" +
            "   CREATE INDEX migrate_helper ON history (timestamp DESC)\n\n");
        } else {
          if (!DEFAULT_HISTORY_INDEX.equalsIgnoreCase(indexName)) {
            logger.warn(this + ": timestamp desc index has unusual name (" + indexName +
              "), has the schema been tampered with?");
          }
          // The trailing newline ends the "--" hint so the following SQL clause still takes
          // effect.
          myIndexSuffix = " -- DERBY-PROPERTIES index = " + indexName + "\n";
        }
      } catch (SQLException e) {
        // On a metadata failure the suffix stays a plain newline and migration goes on without a
        // hint.
        logger.warn("failed to determine HISTORY table index", e);
      }
    }
  }

  /**
   * Receives callbacks: migrationStarted on the caller's thread inside resumeMigration,
   * migrationChangedDatabase after each committed batch, and migrationFinished from run's finally
   * block, where the flag is true only on success.
   */
  public interface MigrationController {
    void migrationStarted();

    void migrationFinished(boolean success);

    void migrationChangedDatabase(long transactionCount);
  }
}
