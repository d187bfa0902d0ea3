/*
 * Hands out backup, restore and migration operations, each obtained by asking the plugin helper to
 * instantiate the implementing class, so their dependencies come from the helper rather than from
 * this manager.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;

import org.jetbrains.annotations.NotNull;

public class StructureBackupManagerImpl implements StructureBackupManager {
  private final StructurePluginHelper myHelper;

  public StructureBackupManagerImpl(StructurePluginHelper helper) {
    myHelper = helper;
  }

  @Override
  @NotNull
  public BackupOperation backup() {
    return myHelper.instantiate(BackupOperationImpl.class);
  }

  @Override
  @NotNull
  public RestoreOperation restore() {
    // Restores always go through the 3.x implementation, whose constructor is filled in by the
    // helper.
    return myHelper.instantiate(RestoreOperationImpl3x.class);
  }

  /**
   * Migration operations are not part of StructureBackupManager and are reachable only through
   * this implementation class.
   */
  @NotNull
  public MigrateOperation getMigrateOperation() {
    return myHelper.instantiate(MigrateOperation.class);
  }

  @NotNull
  public MigratePreviewOperation getMigratePreviewOperation() {
    return myHelper.instantiate(MigratePreviewOperation.class);
  }
}
