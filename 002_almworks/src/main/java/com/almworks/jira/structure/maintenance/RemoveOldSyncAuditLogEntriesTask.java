/*
 * Removes sync audit log records older than a given number of days from the AO-based audit log.
 * The constructor casts the supplied log to AOBasedSyncAuditLog, so any other implementation fails
 * there with a ClassCastException. A negative day count is clamped to zero, which makes run's
 * cutoff the current time.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.sync.AOBasedSyncAuditLog;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveOldSyncAuditLogEntriesTask implements StructureMaintenanceTask {
  private static final Logger log = LoggerFactory.getLogger(RemoveOldSyncAuditLogEntriesTask.class);
  public static final String KEY = "removeOldSyncAuditLogRecords";
  public static final String DAYS_TO_KEEP = KEY + "-daysToKeep";
  public static final int DEFAULT_DAYS_TO_KEEP = 30;
  private static final long DAY = TimeUnit.DAYS.toMillis(1);

  private final AOBasedSyncAuditLog mySyncAuditLog;
  private final int myDaysToKeep;

  public RemoveOldSyncAuditLogEntriesTask(SyncAuditLog syncAuditLog, int daysToKeep) {
    mySyncAuditLog = (AOBasedSyncAuditLog)syncAuditLog;
    if(daysToKeep < 0) {
      log.warn(this + ": days to keep is too small ({}), resetting to {}", daysToKeep, 0);
      daysToKeep = 0;
    }
    myDaysToKeep = daysToKeep;
  }

  @Override
  public boolean run() throws Exception {
    // Example: 30 days gives a cutoff of now minus 2,592,000,000 ms, computed in long arithmetic
    // because DAY is a long.
    long timestampTo = System.currentTimeMillis() - myDaysToKeep * DAY;
    mySyncAuditLog.removeOldRecords(timestampTo);
    return true;
  }

  @Override
  public String toString() {
    return "remove old sync audit log records task";
  }
}
