package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Index of history entries by the projects their changes touch.
 */
@Preload
@Table(HistoryProjectAO.TABLE)
public interface HistoryProjectAO extends Entity {
  String TABLE = "HISTORY_PROJECT";

  String HID = "C_HID";
  String PROJECT_ID = "C_PROJECT_ID";

  /**
   * One row per entry and project; both columns are indexed for lookups either way.
   */
  @Accessor(HID) @NotNull @Indexed long getHid();

  @Accessor(PROJECT_ID) @NotNull @Indexed long getProjectId();
}
