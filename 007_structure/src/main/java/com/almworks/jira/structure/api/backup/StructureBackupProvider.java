package com.almworks.jira.structure.api.backup;

import com.almworks.integers.LongSet;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plugin module that puts an extension's data into Structure's backup and restores or migrates
 * it.
 */
public interface StructureBackupProvider {
  /**
   * @param structureIds the structures being backed up, or null for all
   */
  void backup(@NotNull BackupWriter writer, @Nullable LongSet structureIds) throws Exception;

  /**
   * Problems go to errorsReporter rather than being thrown.
   */
  void restore(@NotNull BackupReader reader, @NotNull ErrorsReporter errorsReporter);

  /**
   * Migrates the data into this instance, where the structures got new ids.
   */
  void migrate(@NotNull BackupReader reader, @NotNull Map<Long, Long> structureIds, @NotNull ErrorsReporter errorsReporter);

  /**
   * The default passes on only the structure id mapping; item id mapping is dropped.
   */
  default void migrate(@NotNull BackupReader reader, @NotNull MigrationMapping mapping, @NotNull ErrorsReporter errorsReporter) {
    migrate(reader, mapping.getStructureIds(), errorsReporter);
  }
}
