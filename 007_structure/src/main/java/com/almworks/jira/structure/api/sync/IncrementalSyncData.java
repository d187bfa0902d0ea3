package com.almworks.jira.structure.api.sync;

import com.almworks.integers.LongList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What changed since the previous incremental run of a synchronizer: the events, and from them
 * the issues changed in the host, the rows and issues changed in the structure, and the rows that
 * were parents of moved rows. All id lists are sorted, without repeats.
 */
public interface IncrementalSyncData {
  @NotNull
  List<SyncEvent> getSyncEvents();

  @NotNull
  List<SyncEvent.Jira> getJiraEvents();

  @NotNull
  List<SyncEvent.Structure> getStructureEvents();

  @NotNull
  LongList getJiraChangedIssuesSorted();

  @NotNull
  LongList getStructureChangedIssuesSorted();

  @NotNull
  LongList getStructureChangedRowsSorted();

  @NotNull
  LongList getPreviousParentRowsSorted();
}
