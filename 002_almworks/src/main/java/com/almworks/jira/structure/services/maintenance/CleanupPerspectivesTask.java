/*
 * Deletes perspectives that have not been used within the configured number of days. The cutoff is
 * the current time minus daysToKeep days in milliseconds. A setting of zero or less makes run
 * throw instead of deleting anything.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;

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

  public String toString() {
    return "cleanup perspectives task";
  }

  @Override
  public boolean run() throws Exception {
    logger.info(this + ": days to keep is " + myDaysToKeep);
    if (myDaysToKeep <= 0) {
      throw new IllegalArgumentException("myDaysToKeep must be a positive number");
    }
    // The 24L literal forces long arithmetic: 30 days is 2,592,000,000 ms, which is above
    // Integer.MAX_VALUE.
    long deleteBefore = System.currentTimeMillis() - myDaysToKeep * 24L * 60 * 60 * 1000;
    myPerspectiveManager.deleteUnusedPerspectives(deleteBefore);
    return true;
  }
}
