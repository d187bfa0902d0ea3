package com.almworks.jira.structure.api2g.sync;

import com.almworks.integers.LongList;

import org.jetbrains.annotations.NotNull;

/**
 * What changed since the last run of a synchronizer, for an incremental run.
 */
public interface IncrementalSyncData {
  /** Issues changed in the host, sorted by id. */
  @NotNull
  LongList getJiraChangedIssuesSorted();

  /** Issues whose place in the structure changed, sorted by id. */
  @NotNull
  LongList getStructureChangedIssuesSorted();
}
