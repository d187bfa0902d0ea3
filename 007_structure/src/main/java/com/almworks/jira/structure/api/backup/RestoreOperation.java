package com.almworks.jira.structure.api.backup;

import com.almworks.jira.structure.api.process.ProgressGauge;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A restore from a backup file, replacing Structure's data: set the file, check it, then call
 * {@link #restore()}.
 */
public interface RestoreOperation {
  /**
   * Setters return this operation, so calls chain.
   */
  @NotNull
  RestoreOperation setFile(@NotNull File file);

  @NotNull
  RestoreOperation setRestoreHistory(boolean restoreHistory);

  /**
   * Reads the file to check that it is a backup and to learn the structures in it.
   */
  @NotNull
  RestoreOperation checkBackupFile() throws IOException;

  /**
   * Replaces Structure's data. Problems end up in getErrorsContainer.
   */
  @NotNull
  RestoreOperation restore() throws IOException;

  /**
   * @return names of the structures in the backup file, by id, after {@link #checkBackupFile()}
   */
  @NotNull
  Map<Long, String> getStructureNames();

  /**
   * Filled while restoring and read afterwards.
   */
  @NotNull
  ErrorsContainer getErrorsContainer();

  @NotNull
  ProgressGauge getProgressGauge();
}
