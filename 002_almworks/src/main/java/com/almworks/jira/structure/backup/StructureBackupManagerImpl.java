package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.RestoreOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;

import org.jetbrains.annotations.NotNull;

/**
 * Each call makes a new operation through the plug-in helper (its dependencies injected), so operations share no state.
 */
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
    return myHelper.instantiate(RestoreOperationImpl3x.class);
  }

  @NotNull
  public MigratePreviewOperation getMigratePreviewOperation() {
    return myHelper.instantiate(MigratePreviewOperation.class);
  }

  @NotNull
  public MigrateOperation getMigrateOperation() {
    return myHelper.instantiate(MigrateOperation.class);
  }
}
