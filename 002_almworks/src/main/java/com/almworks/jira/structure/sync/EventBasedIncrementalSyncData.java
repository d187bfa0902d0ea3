package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The changes that an incremental sync reacts to, from the events since its last run: the host's events (issues
 * and links changed) and the structure's history entries (rows added, copied, moved, removed). An issue changed
 * both in the host and in the structure counts where it was changed last.
 */
class EventBasedIncrementalSyncData implements IncrementalSyncData {
  private final List<SyncEvent.Jira> myJiraEvents;
  private final List<SyncEvent.Structure> myStructureEvents;
  private final List<SyncEvent> mySyncEvents;
  private final LongList myJiraChangedIssues;
  private final LongList myStructureChangedIssues;
  private final LongList myStructureChangedRows;
  private final LongList myPreviousParentRows;

  EventBasedIncrementalSyncData(RowManager rowManager, List<SyncEvent.Jira> jiraEvents,
    List<SyncEvent.Structure> structureEvents)
  {
    // Copies, so later changes to the caller's lists do not show here; callers get read-only
    // lists.
    myJiraEvents = Collections.unmodifiableList(new ArrayList<>(jiraEvents));
    myStructureEvents = Collections.unmodifiableList(new ArrayList<>(structureEvents));
    List<SyncEvent> all = new ArrayList<>(jiraEvents);
    all.addAll(structureEvents);
    // Sorted by SyncEvent's natural order, which the last-change-wins map below relies on.
    Collections.sort(all);
    mySyncEvents = Collections.unmodifiableList(all);

    LongArray changedRows = new LongArray();
    LongArray previousParents = new LongArray();
    for (SyncEvent.Structure event : structureEvents) {
      for (HistoryEntry.Change change : event.getHistoryEntry().getChanges()) {
        changedRows.addAll(change.getForest().getRows());
        LongList from = change.getPathFrom();
        // The last row of pathFrom is the row the moved rows were under; a null or empty path
        // means they were at the top level, with no parent to record.
        if (from != null && !from.isEmpty()) previousParents.add(from.get(from.size() - 1));
      }
    }
    // Sorted and deduplicated, as the getters named Sorted promise.
    changedRows.sortUnique();
    previousParents.sortUnique();
    myStructureChangedRows = changedRows;
    myPreviousParentRows = previousParents;

    // the issue ids of the rows changed, by the time of the change, so that the last change of an issue decides
    Map<Long, Boolean> changedLastInJira = new HashMap<>();
    for (SyncEvent event : mySyncEvents) {
      boolean jira = event instanceof SyncEvent.Jira;
      LongList issues = jira ? event.getAffectedIssuesSorted() : issuesOf((SyncEvent.Structure) event, rowManager);
      // Later events overwrite earlier ones, so an issue changed in the host and then moved in the
      // structure ends up only in the structure list.
      for (LongIterator it : issues) changedLastInJira.put(it.value(), jira);
    }
    LongArray jiraChanged = new LongArray();
    LongArray structureChanged = new LongArray();
    for (Map.Entry<Long, Boolean> e : changedLastInJira.entrySet()) {
      (e.getValue() ? jiraChanged : structureChanged).add(e.getKey());
    }
    // Each issue is in exactly one of the two lists.
    jiraChanged.sortUnique();
    structureChanged.sortUnique();
    myJiraChangedIssues = jiraChanged;
    myStructureChangedIssues = structureChanged;
  }

  /**
   * Issue ids of the rows in the event's changes; rows of other items are skipped.
   */
  private static LongList issuesOf(SyncEvent.Structure event, RowManager rowManager) {
    LongArray issues = new LongArray();
    for (HistoryEntry.Change change : event.getHistoryEntry().getChanges()) {
      for (LongIterator row : change.getForest().getRows()) {
        try {
          ItemIdentity item = rowManager.getRow(row.value()).getItemId();
          if (CoreIdentities.isIssue(item)) issues.add(item.getLongId());
        } catch (MissingRowException e) {
          // the row is gone, its issue is not known
        }
      }
    }
    issues.sortUnique();
    return issues;
  }

  @NotNull
  @Override
  public List<SyncEvent> getSyncEvents() {
    return mySyncEvents;
  }

  @NotNull
  @Override
  public List<SyncEvent.Jira> getJiraEvents() {
    return myJiraEvents;
  }

  @NotNull
  @Override
  public List<SyncEvent.Structure> getStructureEvents() {
    return myStructureEvents;
  }

  @NotNull
  @Override
  public LongList getJiraChangedIssuesSorted() {
    return myJiraChangedIssues;
  }

  @NotNull
  @Override
  public LongList getStructureChangedIssuesSorted() {
    return myStructureChangedIssues;
  }

  @NotNull
  @Override
  public LongList getStructureChangedRowsSorted() {
    return myStructureChangedRows;
  }

  @NotNull
  @Override
  public LongList getPreviousParentRowsSorted() {
    return myPreviousParentRows;
  }

  @Override
  public String toString() {
    return mySyncEvents.toString();
  }
}
