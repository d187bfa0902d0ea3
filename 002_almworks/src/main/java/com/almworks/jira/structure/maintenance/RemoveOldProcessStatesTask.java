/*
 * Deletes process states older than a fixed 30 days. The cutoff and the ids of effector process
 * handles are passed together to the process handle manager. The day count comes from the
 * constant, not from a configurable parameter.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.effector.EffectorProcessIO;
import com.almworks.jira.structure.process.ProcessHandleManagerInternals;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RemoveOldProcessStatesTask implements StructureMaintenanceTask {
  static final String KEY = "removeOldProcessStates";
  static final int DEFAULT_DAYS_TO_KEEP = 30;

  private final ProcessHandleManagerInternals myProcessHandleManager;
  private final EffectorProcessIO myEffectorProcessIO;

  public RemoveOldProcessStatesTask(ProcessHandleManagerInternals processHandleManager, EffectorProcessIO effectorProcessIO) {
    myProcessHandleManager = processHandleManager;
    myEffectorProcessIO = effectorProcessIO;
  }

  @Override
  public boolean run() {
    // The ids are read before the cutoff is computed, and both go to the manager in a single call.
    List<Long> effectorProcessStateIds = myEffectorProcessIO.getProcessHandleIds();
    long deleteBeforeTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(DEFAULT_DAYS_TO_KEEP);

    myProcessHandleManager.deleteBefore(deleteBeforeTime, effectorProcessStateIds);
    return true;
  }

  @Override
  public String toString() {
    return "remove old process states task";
  }
}
