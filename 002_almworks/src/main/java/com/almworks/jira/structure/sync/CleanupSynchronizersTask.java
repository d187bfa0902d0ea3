package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.maintenance.StructureMaintenanceTask;

import java.util.List;

/**
 * Uninstalls synchronizers whose structure is no longer there. The cast requires the
 * stored-instances sync manager. Always reports success.
 */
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
    // Throws ClassCastException if another kind of StructureSyncManager was given.
    List<SyncInstanceData> syncs = ((AOBasedSyncManager) mySyncManager).loadAllDefinitions();
    for (SyncInstanceData sync : syncs) {
      long structureId = sync.structureId;
      // checked with security overridden: any structure that isAccessible rejects then is treated as deleted
      if (!StructureAuth.sudo(null, true, () -> myStructureManager.isAccessible(structureId, null))) {
        long syncId = sync.instanceId;
        logger.info(this + ": uninstalling synchronizer instance " + syncId + " of deleted structure " + structureId);
        // An exception here leaves run and skips the synchronizers not yet checked.
        mySyncManager.uninstallSynchronizer(syncId);
      }
    }
    return true;
  }
}
