package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.NotNull;

/**
 * Creates backup and restore operations.
 */
public interface StructureBackupManager {
  /**
   * Returns an operation to configure before running it.
   */
  @NotNull
  BackupOperation backup();

  @NotNull
  RestoreOperation restore();
}
