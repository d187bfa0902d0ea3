/*
 * Triggers a reindex of issues through the AO-based structure manager and reports success once
 * that call returns.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.structure.AOBasedStructureManager;

public class ReindexStructuresTask implements StructureMaintenanceTask {
  public static final String KEY = "reindexStructures";

  private final AOBasedStructureManager myStructureManager;

  public ReindexStructuresTask(AOBasedStructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Override
  public boolean run() throws Exception {
    // Any exception from the reindex propagates out of run rather than turning into a false
    // result.
    myStructureManager.reindexIssues();
    return true;
  }

  @Override
  public String toString() {
    return "reindex structures task";
  }
}
