/*
 * Removes obsolete structure properties only when the injected property service is the AO-based
 * implementation. With any other implementation the task does nothing and reports false.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.property.AOBasedStructurePropertyService;

public class CleanupStructurePropertiesTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupStructureProperties";

  private final StructurePropertyService myStructurePropertyService;

  public CleanupStructurePropertiesTask(StructurePropertyService structurePropertyService) {
    myStructurePropertyService = structurePropertyService;
  }

  @Override
  public String toString() {
    return "Cleanup structure properties task";
  }

  @Override
  public boolean run() throws Exception {
    if (myStructurePropertyService instanceof AOBasedStructurePropertyService) {
      // The task's result is whatever the AO-based cleanup reports.
      return ((AOBasedStructurePropertyService) myStructurePropertyService).cleanupObsoleteProperties();
    }

    return false;
  }
}
