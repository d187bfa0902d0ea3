package com.almworks.jira.structure.api.backup;

import com.almworks.integers.LongIterable;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A backup to a file: set what to back up, then call {@link #backup()}.
 */
public interface BackupOperation {
  /**
   * The setters return this operation, so calls chain before backup().
   */
  @NotNull
  BackupOperation setFile(@NotNull File file);

  @NotNull
  BackupOperation setUseZip(boolean useZip);

  @NotNull
  BackupOperation setBackupHistory(boolean backupHistory);

  @NotNull
  BackupOperation setBackupGenericItemHistory(boolean backupGenericItemHistory);

  @NotNull
  BackupOperation setBackupFavorites(boolean backupFavorites);

  @NotNull
  BackupOperation setBackupPerspectives(boolean backupPerspectives);

  /**
   * Each backup flag chooses one kind of data to include.
   */
  @NotNull
  BackupOperation setBackupAppConfiguration(boolean backupAppConfiguration);

  /**
   * @param structureIds structures to back up, or null for all
   */
  @NotNull
  BackupOperation setBackupStructureIds(@Nullable LongIterable structureIds);

  @NotNull
  BackupOperation setBackupViewIds(@Nullable LongIterable viewIds);

  /**
   * @param extensionKeys keys of the extensions whose data is backed up, or null for all
   */
  @NotNull
  BackupOperation setBackupExtensions(@Nullable Set<String> extensionKeys);

  /**
   * Returns this operation, after which getFinalFile is filled in.
   */
  @NotNull
  BackupOperation backup() throws Exception;

  /**
   * @return the file written (with the extension added for zip), after {@link #backup()}
   */
  @Nullable
  File getFinalFile();
}
