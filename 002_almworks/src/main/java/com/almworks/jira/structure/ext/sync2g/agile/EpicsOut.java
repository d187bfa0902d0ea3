/*
 * Translates where story issues sit in a structure forest into changes of their Jira epic links,
 * and collects what the sync touched in a Changes result. resync rebuilds each in-scope story's
 * epic from the DETA issue reported for its position and unlinks stories no longer placed under
 * their epic. sync and enslave replay structure history events through onAdd, onMove and onRemove,
 * then run a forest pass. Both paths fill a multimap of target epic to stories, where key 0 means
 * unlink, and hand it to the EpicAccessor in one call. resync and sync replace myChanges, which
 * getChanges returns afterwards.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongListMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.sync.SourceOfTruth;
import com.almworks.jira.structure.api2g.sync.SyncEvent;
import com.almworks.jira.structure.util.IndexedForest;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.structure.commons.util.RowIssueCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class EpicsOut {
  private final EpicAccessor myEpicAccessor;
  private final SourceOfTruth mySourceOfTruth;

  /**
   * Result of the latest resync or sync call; null until one of them runs.
   */
  private Changes myChanges;
  /**
   * Epics and stories the sync may touch; the handlers and the forest visits skip issues outside
   * these sets.
   */
  private final LongSet myEpicsInScope;
  private final LongSet myStoriesInScope;
  /**
   * When false, resync does nothing, and sync still records added and moved issues and parent rows
   * but changes no epic links.
   */
  private final boolean mySyncEpics;

  public EpicsOut(boolean syncEpics, SourceOfTruth sourceOfTruth, LongSet epicsInScope, LongSet storiesInScope, EpicAccessor epicAccessor) {
    mySyncEpics = syncEpics;
    mySourceOfTruth = sourceOfTruth;
    myEpicsInScope = epicsInScope;
    myStoriesInScope = storiesInScope;
    myEpicAccessor = epicAccessor;
  }

  public Changes getChanges() {
    return myChanges;
  }

  @NotNull
  public Changes resync(Forest forest, RowIssueCache rowIssueCache, LongSet stories, final LongSet structureIssues) {
    // The fresh result is created before the flag check, so a disabled resync still leaves
    // getChanges returning an empty result.
    myChanges = new Changes();
    if (!mySyncEpics) return myChanges;

    SyncLogger.get().setPrefix("[syncEpicsOut]");

    // Maps a target epic to its stories; key 0 means the story is to be unlinked, and the set
    // values drop duplicate pairs.
    final SetMultimap<Long, Long> epicsToChange = HashMultimap.create();
    // Stories already decided, so a story found in several rows is judged only by its first
    // visited row.
    final Set<Long> processesStructureIssues = Sets.newHashSet();
    // Jira epic-story pairs that no forest row has confirmed yet; whatever is left after the visit
    // gets unlinked.
    final LongLongListMap toRemoveFromEpic = new LongLongListMap();
    final Set<Long> processedEpics = Sets.newHashSet();

    IndexedForest fi = new IndexedForest(forest);
    AgileSyncUtils.visitForest(myEpicAccessor, fi, rowIssueCache, myEpicsInScope, stories, new AgileForestVisitor() {
      @Override
      public void onEpic(long epic, AgileVisitorContext context) {
        // Each epic's Jira stories are loaded once, even when the epic appears in several rows.
        if (!processedEpics.contains(epic)) {
          processedEpics.add(epic);
          LongList epicStories = myEpicAccessor.getStories(epic, myStoriesInScope);
          for (LongIterator it : epicStories) {
            long story = it.value();
            toRemoveFromEpic.put(epic, story);
          }
        }
      }

      @Override
      public void onStory(int index, long epic, AgileVisitorContext context) {
        // Stories linked to an epic outside the scope are left alone; stories with no epic (0) go
        // on.
        if (epic != 0 && !myEpicsInScope.contains(epic)) {
          return;
        }
        long story = context.issueId;
        long deta = context.getDetaIssue();
        // This runs before the duplicate check, so any row placing the story under its DETA, even
        // a later one, keeps that pair from being unlinked.
        toRemoveFromEpic.remove(deta, story);
        if (!processesStructureIssues.add(story)) {
          return;
        }
        if (epic == deta) {
          // epic is the same as it should be by DETA, nothing to do
        } else if (deta == 0) { // should be removed from epic
          if (structureIssues.contains(epic)) {
            // epic was issue that exists in S so this change comes from S
            epicsToChange.put(0L, story);
          }
        } else {
          epicsToChange.put(deta, story);
        }
      }
    });
    // Example: Jira epic E has stories S1 and S2, and only S1 sits below E in the forest; the pair
    // (E, S2) remains, so S2 is unlinked unless the visit already gave S2 another epic.
    for (LongIterator it : toRemoveFromEpic.valuesAsList()) {
      if (!epicsToChange.containsValue(it.value()))
        epicsToChange.put(0L, it.value());
    }
    applyEpicChanges(epicsToChange);
    // Every story with a decided change counts as affected, unlinked ones included.
    myChanges.affectedStoryIssues.addAll(LongArray.create(epicsToChange.values()));
    return myChanges;
  }

  @NotNull
  public Changes sync(@NotNull LongIterable jiraEpicChangedIssues, @NotNull final LongSet jiraUpdatedIssues, @NotNull List<SyncEvent.Structure> structureEvents, Forest forest, RowIssueCache rowIssueCache) {
    // A regular sync has no escapees, so its forest pass reacts only to DETA epics that Jira
    // updated.
    return sync(jiraEpicChangedIssues, jiraUpdatedIssues, structureEvents, LongSet.EMPTY, forest, rowIssueCache);
  }

  @NotNull
  public Changes enslave(@NotNull LongSet possibleEscapees, Forest forest, RowIssueCache rowIssueCache) {
    // Returns a new empty result without replacing myChanges, so getChanges keeps the previous
    // result.
    if(possibleEscapees.isEmpty()) {
      return new Changes();
    }
    return sync(LongSet.EMPTY, LongSet.EMPTY, Collections.<SyncEvent.Structure>emptyList(), possibleEscapees, forest, rowIssueCache);
  }

  @NotNull
  private Changes sync(@NotNull LongIterable jiraEpicChangedIssues, @NotNull final LongSet jiraUpdatedIssues, @NotNull List<SyncEvent.Structure> structureEvents, @NotNull final LongSet possibleEscapees, Forest forest, RowIssueCache rowIssueCache) {
    myChanges = new Changes();
    if (forest == null) {
      // suppose nothing changes to agile anyway
      return myChanges;
    }
    SyncLogger.get().setPrefix("[syncEpicsOut]");
    // Only the keys are used: a story whose epic Jira changed in this batch is a conflict, and
    // then Jira's epic is kept unless Structure is the source of truth.
    final Map<Long, Long> jiraChangesEpicMap = Maps.newHashMap(); // to support conflict detection, story => new epic
    for (LongIterator it : jiraEpicChangedIssues) {
      long issueId = it.value();
      jiraChangesEpicMap.put(issueId, myEpicAccessor.getEpicOf(issueId));
    }
    // Keeps the pairs in the order they were added.
    final SetMultimap<Long, Long> epicsToChange = LinkedHashMultimap.create();

    for (SyncEvent.Structure event : structureEvents) {
      for (HistoryEntry.Change change : event.getHistoryEntry().getChanges()) {
        LongList pathFrom = change.getPathFrom();
        LongList pathTo = change.getPathTo();
        // The last row of each path goes to changedParentRows for added, copied or moved rows and
        // to removedParentRows for removed ones.
        if (change.getOperation() != HistoryEntry.Operation.REMOVE) {
          if (pathFrom != null && pathFrom.size() > 0) {
            myChanges.changedParentRows.add(AgileSyncUtils.getLast(pathFrom));
          }
          if (pathTo != null && pathTo.size() > 0) {
            myChanges.changedParentRows.add(AgileSyncUtils.getLast(pathTo));
          }
        } else {
          if (pathFrom != null && pathFrom.size() > 0) {
            myChanges.removedParentRows.add(AgileSyncUtils.getLast(pathFrom));
          }
          if (pathTo != null && pathTo.size() > 0) {
            myChanges.removedParentRows.add(AgileSyncUtils.getLast(pathTo));
          }
        }
        for (LongIterator it : change.getForest().getRows()) {
          long rowId = it.value();
          // The switch has no default, so operations other than these four are ignored.
          switch (change.getOperation()) {
            case COPY:
            case ADD:
              onAdd(forest, rowIssueCache, jiraChangesEpicMap, epicsToChange, rowId);
              break;
            case MOVE:
              onMove(forest, rowIssueCache, jiraChangesEpicMap, epicsToChange, rowId);
              break;
            case REMOVE:
              onRemove(forest, rowIssueCache, jiraChangesEpicMap, epicsToChange, rowId, pathFrom);
              break;
          }
        }
      }
    }

    // The forest pass covers stories no event touched: a story whose DETA differs from its epic is
    // relinked only if that DETA epic was updated in Jira or the story is a possible escapee, and
    // a story without a DETA is never unlinked here.
    if(mySyncEpics) {
      IndexedForest fi = new IndexedForest(forest);
      AgileSyncUtils.visitForest(myEpicAccessor, fi, rowIssueCache, myEpicsInScope, myStoriesInScope, new AgileForestVisitor() {
        @Override
        public void onStory(int index, long epic, AgileVisitorContext context) {
          long deta = context.getDetaIssue();
          if (deta != epic && deta != 0) {
            if(jiraUpdatedIssues.contains(deta) || possibleEscapees.contains(context.issueId)) {
              // make epic the same as DETA
              epicsToChange.put(deta, context.issueId);
              myChanges.affectedStoryIssues.add(context.issueId);
            } // else movement of unrelated structure element
          } // else epic is already as it should be
        }
      });
      // Decisions from the events and from the pass are applied together in this one call.
      applyEpicChanges(epicsToChange);
      for (Long epic : epicsToChange.keySet()) {
        if (epic != null && epic != 0) {
          myChanges.changedEpics.add(epic);
        }
      }
    }
    myChanges.addedIssues.removeAll(myChanges.movedIssues); // addedIssues should not intersect movedIssues
    return myChanges;
  }

  // only for EPIC->non-EPIC to unparent from EPIC
  private void onRemove(Forest forest, RowIssueCache rowIssueCache, Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long rowId, LongList path) {
    if(!mySyncEpics) {
      return;
    }
    long y = rowIssueCache.getIssueId(rowId);
    // Goes on only when Structure is the source of truth or Jira did not also change this story's
    // epic in the batch.
    if (mySourceOfTruth == SourceOfTruth.STRUCTURE || !hasConflict(jiraChangesEpicMap, y)) {
      long epic = myEpicAccessor.getEpicOf(y);
      // An epic of 0 stops here too, unless 0 is in myEpicsInScope.
      if(!myEpicsInScope.contains(epic) || !myStoriesInScope.contains(y)) {
        return;
      }
      if (epic != 0) {
        // The DETA is searched along the path the row was removed from.
        AgileSyncUtils.Deta deta = AgileSyncUtils.findDETA(rowId, forest, rowIssueCache, myEpicsInScope, path);
        long x = deta.issue;
        long rx = deta.row;
        // The story is unlinked only when that DETA is its current Jira epic and was found as a
        // row (rx nonzero).
        if (x == epic) {
          if (rx != 0) {
            epicsToChange.put(0L, y);
            myChanges.affectedStoryIssues.add(y);
          }
        }
      }
    }
  }

  private void onMove(Forest forest, RowIssueCache rowIssueCache, Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long rowId) {
    long y = rowIssueCache.getIssueId(rowId);
    // Rows that are not issues are ignored.
    if (y == 0) return;
    myChanges.movedIssues.add(y);
    myChanges.movedRows.add(rowId);
    long jiraEpic = myEpicAccessor.getEpicOf(y);
    if(jiraEpic == y) { // moved EPICs no longer use DETA algorithm, all of their content goes glued
      // The epic's in-scope stories count as moved with it, even when epic sync is off.
      myChanges.movedIssues.addAll(myEpicAccessor.getStories(jiraEpic, myStoriesInScope));
      return;
    }
    if(!mySyncEpics) {
      return;
    }
    // Reads as (jiraEpic != 0 && epic out of scope) || story out of scope.
    if (jiraEpic != 0 && !myEpicsInScope.contains(jiraEpic) || !myStoriesInScope.contains(y)) {
      return;
    }
    // Unlike onAdd, a DETA of 0 is passed on, so moving a story out from under every epic can
    // unlink it.
    AgileSyncUtils.Deta deta = AgileSyncUtils.findDETA(rowId, forest, rowIssueCache, myEpicsInScope, null);
    long forestEpic = deta.issue;
    changeEpic(jiraChangesEpicMap, epicsToChange, y, jiraEpic, forestEpic);
  }

  private void onAdd(Forest forest, RowIssueCache rowIssueCache, Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long rowId) {
    long y = rowIssueCache.getIssueId(rowId);
    if (y == 0) return;
    // Recorded even with epic sync off; sync later drops issues that were also moved.
    myChanges.addedIssues.add(y);
    if(!mySyncEpics) {
      return;
    }
    long epic = myEpicAccessor.getEpicOf(y);
    if (epic != 0 && !myEpicsInScope.contains(epic)) {
      return;
    }
    if(epic == y) {
      // The story set here is filtered by myStoriesInScope.
      myChanges.affectedStoryIssues.addAll(myEpicAccessor.getStories(epic, myStoriesInScope)); // added EPIC brings all stories in game
    } else if(myStoriesInScope.contains(y)){
      AgileSyncUtils.Deta deta = AgileSyncUtils.findDETA(rowId, forest, rowIssueCache, myEpicsInScope, null);
      long x = deta.issue;
      // A story added outside any epic keeps its Jira epic.
      if (x == 0) return;
      changeEpic(jiraChangesEpicMap, epicsToChange, y, epic, x);
    }
  }

  private void changeEpic(Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long story, long jiraEpic, long forestEpic) {
    // The story counts as affected even when its epic stays unchanged or the change is dropped for
    // a conflict.
    myChanges.affectedStoryIssues.add(story);
    if (forestEpic == jiraEpic) return;
    // Example: when Structure is not the source of truth and Jira also changed this story's epic
    // in the batch, no pair is recorded and Jira's epic stays.
    if (mySourceOfTruth == SourceOfTruth.STRUCTURE || !hasConflict(jiraChangesEpicMap, story)) {
      epicsToChange.put(forestEpic, story);
    }
  }

  private static boolean hasConflict(Map<Long, Long> jiraChangesEpicMap, long story) {
    return jiraChangesEpicMap.containsKey(story);
  }

  private void applyEpicChanges(SetMultimap<Long, Long> epicsToChange) {
    SyncLogger.get().debug("epicsToChange:", epicsToChange);
    // The accessor gets the current result's action list together with the multimap.
    myEpicAccessor.changeEpics(epicsToChange, myChanges.actions);
  }

  /**
   * Row and issue id sets collected by one resync or sync call; actions is handed to the
   * EpicAccessor when epic changes are applied.
   */
  static class Changes {
    WritableLongSet changedParentRows = new LongOpenHashSet(); // epics, stories and their folders of moved/added issues
    WritableLongSet movedIssues = new LongOpenHashSet();      // outcome of movement
    WritableLongSet movedRows = new LongOpenHashSet();        // outcome of movement
    WritableLongSet addedIssues = new LongOpenHashSet();      // outcome of addition
    /**
     * Stories whose epic link was evaluated or changed, including all in-scope stories of an added
     * epic.
     */
    WritableLongSet affectedStoryIssues = new LongOpenHashSet();
    /**
     * Parent rows of removed rows, taken from the last element of each event path.
     */
    WritableLongSet removedParentRows = new LongOpenHashSet();
    /**
     * Nonzero target epics of applied changes; only sync fills it.
     */
    WritableLongSet changedEpics = new LongOpenHashSet();
    List<MapObject> actions = new ArrayList<MapObject>();
  }
}
