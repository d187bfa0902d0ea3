package com.almworks.jira.structure.api.generator.util;

import com.almworks.jira.structure.api.generator.UpdateChecker;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link UpdateChecker} that reports an update when the attribute values of the recorded rows
 * change (used for rows whose changes no item change filter can see).
 */
public interface RecordingAttributeUpdateChecker extends UpdateChecker {
  /**
   * Adds the row to the watched rows; a later change of its attribute values makes this checker
   * report an update.
   */
  void record(@NotNull StructureRow row);
}
