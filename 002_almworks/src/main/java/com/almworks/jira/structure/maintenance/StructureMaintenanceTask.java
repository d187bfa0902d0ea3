package com.almworks.jira.structure.maintenance;

import org.slf4j.Logger;

/**
 * Tasks run one after another under the maintenance cluster lock; a thrown exception counts as
 * failure and the next task still runs.
 */
public interface StructureMaintenanceTask {
  Logger logger = StructureMaintenanceManager.logger;

  /**
   * Executes the maintenance task.
   *
   * @return the tasks should return true if successful
   */
  boolean run() throws Exception;
}
