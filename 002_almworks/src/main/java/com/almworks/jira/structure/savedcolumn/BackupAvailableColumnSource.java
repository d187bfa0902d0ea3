package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.error.StructureException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A source whose columns go into backups and come back on restore. These calls are for the security-overridden
 * context only.
 */
public interface BackupAvailableColumnSource extends SavedColumnSource {
  /**
   * What a backup keeps of the column besides its input parameters (e.g. its owner); null if nothing.
   */
  @Nullable
  Map<String, Object> getAdditionalBackupData(long id, @NotNull SavedColumnContext context);

  /**
   * A new column made from backed-up data (on migration into an instance that has columns of its own).
   */
  @NotNull
  SavedColumn createFromBackup(@NotNull SavedColumnInputParameters parameters, @Nullable Map<String, Object> additionalData,
    @NotNull SavedColumnContext context) throws StructureException;

  /**
   * The column put back under its backed-up id.
   */
  void restore(long id, @NotNull SavedColumnInputParameters parameters, @Nullable Map<String, Object> additionalData,
    @NotNull SavedColumnContext context) throws StructureException;
}
