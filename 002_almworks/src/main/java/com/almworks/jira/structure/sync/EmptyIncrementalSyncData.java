package com.almworks.jira.structure.sync;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * No events and no changes: what a resync, which looks at the whole forest, is given.
 */
class EmptyIncrementalSyncData implements IncrementalSyncData {
  @NotNull
  @Override
  public List<SyncEvent> getSyncEvents() {
    // Immutable shared lists; callers must not add to them.
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public List<SyncEvent.Jira> getJiraEvents() {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public List<SyncEvent.Structure> getStructureEvents() {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public LongList getJiraChangedIssuesSorted() {
    return LongList.EMPTY;
  }

  @NotNull
  @Override
  public LongList getStructureChangedIssuesSorted() {
    return LongList.EMPTY;
  }

  @NotNull
  @Override
  public LongList getStructureChangedRowsSorted() {
    return LongList.EMPTY;
  }

  @NotNull
  @Override
  public LongList getPreviousParentRowsSorted() {
    return LongList.EMPTY;
  }

  @Override
  public String toString() {
    return "no events";
  }
}
