/*
 * Deletes sync audit log records older than a configured number of days. The given log is cast to
 * the Active Objects based implementation, so any other implementation fails with
 * ClassCastException at construction. A negative day count is reset to 0, which makes the cutoff
 * the current time.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncAuditLog;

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
    mySyncAuditLog = (AOBasedSyncAuditLog) syncAuditLog;
    if (daysToKeep < 0) {
      log.warn(this + ": days to keep is too small ({}), resetting to {}", daysToKeep, 0);
      daysToKeep = 0;
    }
    myDaysToKeep = daysToKeep;
  }

  @Override
  public boolean run() throws Exception {
    // DAY is long, so 30 days gives now minus 2,592,000,000 ms without overflow.
    long timestampTo = System.currentTimeMillis() - myDaysToKeep * DAY;
    mySyncAuditLog.removeOldRecords(timestampTo);
    return true;
  }

  @Override
  public String toString() {
    return "remove old sync audit log records task";
  }
}
