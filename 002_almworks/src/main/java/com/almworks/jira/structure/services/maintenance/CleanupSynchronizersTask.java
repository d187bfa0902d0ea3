/*
 * Maintenance task that goes through every stored synchronizer definition and uninstalls each one
 * whose structure the structure manager no longer reports as accessible. Definitions are listed
 * through the backend sync manager, while uninstalling goes through the general sync interface.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.services.BackendBasedSyncManager;
import com.almworks.jira.structure.services.SynchronizerDefinition;

import java.util.List;

public class CleanupSynchronizersTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupSynchronizers";

  private final StructureSyncManager mySyncManager;
  private final StructureManager myStructureManager;

  public CleanupSynchronizersTask(StructureSyncManager syncManager, StructureManager structureManager) {
    mySyncManager = syncManager;
    myStructureManager = structureManager;
  }

  @Override
  public String toString() {
    return "cleanup synchronizers task";
  }

  @Override
  public boolean run() throws Exception {
    // The cast throws ClassCastException if another implementation is injected; an exception there
    // or in an uninstall ends the run before later definitions are checked.
    List<SynchronizerDefinition> syncs = ((BackendBasedSyncManager) mySyncManager).getAllDefinitions();
    for (SynchronizerDefinition sync : syncs) {
      long structureId = sync.getStructureId();
      if (!myStructureManager.isAccessible(structureId, null, null, true)) {
        long syncId = sync.getInstanceId();
        logger.info(this + ": uninstalling synchronizer instance " + syncId + " of deleted structure " + structureId);
        mySyncManager.uninstallSynchronizer(syncId);
      }
    }
    
    // Returns true however many synchronizers were removed, including none.
    return true;
  }
}
