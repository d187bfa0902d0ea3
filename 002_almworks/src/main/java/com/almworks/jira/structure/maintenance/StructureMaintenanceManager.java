package com.almworks.jira.structure.maintenance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The maintenance settings kept in the plug-in's properties, the logger the maintenance tasks
 * write to, and the checks of the numbers given in maintenance parameters.
 */
public class StructureMaintenanceManager {
  /**
   * Shared with StructureMaintenanceTask, so that task output shows up under this logger.
   */
  static final Logger logger = LoggerFactory.getLogger(StructureMaintenanceManager.class);

  private static final String STORAGE_PREFIX = "maintenance.";
  private static final String SCHEDULED_PREFIX = STORAGE_PREFIX + "scheduled.";
  /** The property with the time of the next scheduled run; a restore drops it, so the schedule is computed anew. */
  public static final String SCHEDULED_NEXT_RUN_TIME = SCHEDULED_PREFIX + "nextRunTime";

  /**
   * Returns null for non-numbers, null input and values outside the inclusive range min..max, e.g.
   * "24" with max 23 gives null.
   */
  static Integer getInteger(String formValue, int min, int max) {
    int value;
    try {
      value = Integer.parseInt(formValue);
    } catch (NumberFormatException e) {
      return null;
    }
    return value < min || max < value ? null : value;
  }
}
