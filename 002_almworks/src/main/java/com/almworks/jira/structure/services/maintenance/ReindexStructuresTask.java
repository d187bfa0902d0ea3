/*
 * A maintenance task that asks AOBasedStructureManager to reindex issues. run returns true
 * whenever that call returns normally; any exception from it passes out of run.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.services2g.AOBasedStructureManager;

public class ReindexStructuresTask implements StructureMaintenanceTask {
  public static final String KEY = "reindexStructures";
  private final AOBasedStructureManager myStructureManager;

  public ReindexStructuresTask(AOBasedStructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Override
  public boolean run() throws Exception {
    myStructureManager.reindexIssues();
    return true;
  }

  @Override
  public String toString() {
    return "reindex structures task";
  }
}
