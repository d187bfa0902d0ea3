package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Index of history entries by the issues their changes touch.
 */
@Preload
@Table(HistoryIssueAO.TABLE)
public interface HistoryIssueAO extends Entity {
  String TABLE = "HISTORY_ISSUE";

  String HID = "C_HID";
  String ISSUE_ID = "C_ISSUE_ID";

  /**
   * One row per entry and issue; both columns are indexed for lookups either way.
   */
  @Accessor(HID) @NotNull @Indexed long getHid();

  @Accessor(ISSUE_ID) @NotNull @Indexed long getIssueId();
}
