/*
 * Clears stored effector processes in two age groups: finished processes older than a number of
 * days, and calculating processes older than a number of hours. Both cutoffs are measured from one
 * reading of the clock.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.effector.EffectorProcessIO;

import java.util.concurrent.TimeUnit;

public class RemoveOldEffectorProcessesTask implements StructureMaintenanceTask {
  static final String KEY = "removeOldEffectorProcesses";
  static final String DAYS_TO_KEEP_KEY = KEY + "-daysToKeep";
  static final String WAITING_PREVIEW_HOURS_TO_KEEP = KEY + "-waitingPreviewHoursToKeep";

  static final int DEFAULT_DAYS_TO_KEEP = 30;
  static final int DEFAULT_WAITING_PREVIEW_HOURS_TO_KEEP = 24;

  private final EffectorProcessIO myEffectorProcessIO;
  private final int myDaysToKeep;
  private final int myWaitingPreviewHoursToKeep;

  public RemoveOldEffectorProcessesTask(EffectorProcessIO effectorProcessIO, int daysToKeep, int waitingPreviewHoursToKeep) {
    myEffectorProcessIO = effectorProcessIO;
    myDaysToKeep = daysToKeep;
    myWaitingPreviewHoursToKeep = waitingPreviewHoursToKeep;
  }

  @Override
  public boolean run() {
    long currentTime = System.currentTimeMillis();
    // TimeUnit returns long milliseconds: 30 days is 2,592,000,000 and 24 hours is 86,400,000. A
    // zero setting makes the cutoff equal to now.
    long firstFinishedKeepTs = currentTime - TimeUnit.DAYS.toMillis(myDaysToKeep);
    long firstPreparingKeepTs = currentTime - TimeUnit.HOURS.toMillis(myWaitingPreviewHoursToKeep);
    myEffectorProcessIO.clearFinishedBefore(firstFinishedKeepTs);
    myEffectorProcessIO.clearCalculatingProcesses(firstPreparingKeepTs);
    return true;
  }

  @Override
  public String toString() {
    return "remove old effector processes task";
  }
}
