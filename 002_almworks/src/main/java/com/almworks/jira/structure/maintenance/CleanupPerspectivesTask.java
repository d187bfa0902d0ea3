/*
 * Deletes perspectives that are no longer in use and older than a configured number of days. It
 * turns the day count into a cutoff timestamp and hands it to the perspective manager.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.perspective.PerspectiveManager;

public class CleanupPerspectivesTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupPerspectives";
  static final String DAYS_TO_KEEP = "cleanupPerspectives-daysToKeep";
  static final int DEFAULT_DAYS_TO_KEEP = 30;

  private final PerspectiveManager myPerspectiveManager;
  private final int myDaysToKeep;

  public CleanupPerspectivesTask(PerspectiveManager perspectiveManager, int daysToKeep) {
    myPerspectiveManager = perspectiveManager;
    myDaysToKeep = daysToKeep;
  }

  @Override
  public String toString() {
    return "cleanup perspectives task";
  }

  @Override
  public boolean run() throws Exception {
    logger.info(this + ": days to keep is " + myDaysToKeep);

    if (myDaysToKeep <= 0) throw new IllegalArgumentException("myDaysToKeep must be a positive number");

    // The long literal keeps the product in long arithmetic. For example, 30 days is 2,592,000,000
    // ms, which is beyond int range.
    long deleteBefore = System.currentTimeMillis() - myDaysToKeep * 86400000L;
    myPerspectiveManager.deleteUnusedPerspectives(deleteBefore);

    return true;
  }
}
