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

  /**
   * The issues of the host's events of the type, sorted.
   */
  @NotNull
  default LongList getJiraChangedIssuesSorted(@NotNull com.almworks.jira.structure.api.event.JiraChangeType changeType) {
    // Collects the issues of every event whose change type matches. sortUnique then sorts them and
    // drops repeats across events: [3, 1] and [1, 2] give [1, 2, 3]. If no event matches, the list
    // is empty.
    com.almworks.integers.LongArray r = new com.almworks.integers.LongArray();
    for (SyncEvent.Jira event : getJiraEvents()) {
      if (event.getEvent().getChangeType() == changeType) r.addAll(event.getAffectedIssuesSorted());
    }
    r.sortUnique();
    return r;
  }
}
