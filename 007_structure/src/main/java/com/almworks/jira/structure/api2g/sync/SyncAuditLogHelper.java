package com.almworks.jira.structure.api2g.sync;

/**
 * The sync audit log record parts of the 2G synchronizers: the same as the current ones
 * ({@link com.almworks.jira.structure.api.sync.SyncAuditLogHelper}).
 */
public class SyncAuditLogHelper extends com.almworks.jira.structure.api.sync.SyncAuditLogHelper {
  /**
   * Private so that this subclass is never instantiated.
   */
  private SyncAuditLogHelper() {}
}
