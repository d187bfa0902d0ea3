/*
 * Empties the item tracker's stored events, but only on Data Center and only when the tracker
 * implements ClearableItemTracker. Otherwise nothing happens. run returns true either way, so a
 * skipped cleanup is never reported as a failure.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.item.ClearableItemTracker;
import com.almworks.structure.commons.util.CommonUtil;

/**
 * Clears item tracker events on Data Center.
 */
public class ItemTrackerCleanupMaintenanceTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupItemTracker";
  private final ItemTracker myItemTracker;

  public ItemTrackerCleanupMaintenanceTask(ItemTracker itemTracker) {
    myItemTracker = itemTracker;
  }

  @Override
  public boolean run() throws Exception {
    if (CommonUtil.isDataCenter() && myItemTracker instanceof ClearableItemTracker) {
      logger.info("clearing item tracker events");
      ((ClearableItemTracker) myItemTracker).cleanup();
      logger.info("done");
    }
    return true;
  }

  @Override
  public String toString() {
    return "cleanup item tracker events task";
  }
}
