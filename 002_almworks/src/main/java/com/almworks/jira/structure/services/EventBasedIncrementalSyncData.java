/*
 * Lazily derives change sets from an ordered list of sync events: issue IDs whose latest change
 * came from JIRA, issue IDs whose latest change came from Structure, and the parents touched by
 * Structure changes. Each getter uses double-checked locking on the event list with volatile
 * result fields, so the work runs at most once per set. Both change sets are built in one pass, so
 * calling either getter fills both. The event list is kept by reference and exposed as is.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class EventBasedIncrementalSyncData implements IncrementalSyncData {
  /**
   * Sharing the event list as the lock keeps the lazy computations serialized without an extra
   * lock object.
   */
  private final List<SyncEvent> mySyncEvents; // also used as the lock for lazy calculations

  private volatile LongList myStructureChanged;
  private volatile LongList myJiraChanged;
  private volatile LongList myPreviousParents;

  public EventBasedIncrementalSyncData(@NotNull List<SyncEvent> reusableSyncEvents) {
    mySyncEvents = reusableSyncEvents;
  }

  /**
   * The set of issue IDs changed in Structure structure <b>and not changed</b> in JIRA
   */
  @NotNull
  @Override
  public LongList getStructureChangedSorted() {
    // Unlocked read of the volatile field; the second check inside the lock prevents recomputing
    // when two threads race here.
    if (myStructureChanged == null) {
      synchronized (mySyncEvents) {
        if (myStructureChanged == null)
          calculateChangeSets();
      }
    }
    assert myStructureChanged != null : this;
    return myStructureChanged;
  }

  /**
   * The set of issue IDs changed in JIRA <b>and not changed</b> in Structure
   */
  @NotNull
  @Override
  public LongList getJiraChangedSorted() {
    // Same pattern as above; the shared calculation may already have filled this field from the
    // other getter.
    if (myJiraChanged == null) {
      synchronized (mySyncEvents) {
        if (myJiraChanged == null)
          calculateChangeSets();
      }
    }
    assert myJiraChanged != null : this;
    return myJiraChanged;
  }

  @NotNull
  @Override
  public LongList getPreviousParentsSorted() {
    if (myPreviousParents == null) {
      synchronized (mySyncEvents) {
        if (myPreviousParents == null)
          calculateParentsSet();
      }
    }
    assert myPreviousParents != null : this;
    return myPreviousParents;
  }

  @NotNull
  @Override
  public List<SyncEvent> getSyncEvents() {
    return mySyncEvents;
  }

  @Override
  public String toString() {
    return mySyncEvents.toString();
  }

  private void calculateChangeSets() {
    // Callers must hold the event-list lock; the volatile fields are written here.
    assert Thread.holdsLock(mySyncEvents);
    Set<Long> jiraChanges = new HashSet<Long>();
    Set<Long> structureChanges = new HashSet<Long>();
    // Event order matters: the later event decides the set. For [Jira{1,2}, Structure{2,3}], after
    // the first event jira={1,2}; the second adds 2 and 3 to structure and removes them from jira,
    // leaving jira={1}, structure={2,3}.
    for (SyncEvent syncEvent : mySyncEvents) {
      // Null entries trip the assertion when assertions are enabled and are otherwise skipped.
      if (syncEvent == null) {
        assert false : mySyncEvents;
        continue;
      }
      LongList issues = syncEvent.getAffectedIssuesSorted();
      boolean jiraEvent = syncEvent instanceof SyncEvent.Jira;
      Set<Long> add = jiraEvent ? jiraChanges : structureChanges;
      Set<Long> remove = jiraEvent ? structureChanges : jiraChanges;
      for (LongIterator issue : issues) {
        Long id = issue.value();
        add.add(id);
        remove.remove(id);
      }
    }
    myJiraChanged = convertSet(jiraChanges);
    myStructureChanged = convertSet(structureChanges);
  }

  private LongList convertSet(Set<Long> set) {
    // Empty sets all map to the shared LongList.EMPTY instead of a new array.
    if (set.isEmpty())
      return LongList.EMPTY;
    // Copies the set into an array and sorts it, yielding ascending unique IDs as the getter names
    // promise.
    LongArray r = new LongArray(LongCollections.asLongList(new ArrayList<Long>(set)));
    r.sortUnique();
    return r;
  }

  private void calculateParentsSet() {
    assert Thread.holdsLock(mySyncEvents);
    // The builder is created only when some Structure event has parents, so with no such events
    // the result is LongList.EMPTY.
    LongSetBuilder b = null;
    for (SyncEvent syncEvent : mySyncEvents) {
      if (!(syncEvent instanceof SyncEvent.Structure))
        continue;
      LongList parents = ((SyncEvent.Structure) syncEvent).getChanges().getParentsSorted();
      if (parents.isEmpty())
        continue;
      if (b == null)
        b = new LongSetBuilder();
      b.mergeFromSortedCollection(parents);
    }
    myPreviousParents = b == null ? LongList.EMPTY : b.toSortedCollection();
  }
}
