/*
 * Base for recorders that route each row to one of two optional sinks, both fixed in the
 * constructor and never changed afterwards.
 */
package com.almworks.structure.commons.generator;

import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SplitIssueRecorder {
  @Nullable
  private final RecordingItemChangeFilter myChangeFilter;
  @Nullable
  private final RecordingAttributeUpdateChecker myUpdateChecker;

  protected SplitIssueRecorder(@Nullable RecordingItemChangeFilter changeFilter, @Nullable RecordingAttributeUpdateChecker updateChecker) {
    myChangeFilter = changeFilter;
    myUpdateChecker = updateChecker;
  }

  /**
   * Issue rows go only to the change filter when one is set. Other rows, or every row when there
   * is no filter, go to the update checker. With neither sink set, the row is dropped.
   */
  protected void record(@NotNull StructureRow row) {
    if (myChangeFilter != null && CoreIdentities.isIssue(row.getItemId()))
      myChangeFilter.recordItem(row);
    else if (myUpdateChecker != null)
      myUpdateChecker.record(row);
  }
}
