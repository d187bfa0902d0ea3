/*
 * Writes the epic membership that the structure forest shows back to the issues' epic links. Each
 * call builds a multimap from target epic id to story ids, where key 0 means detaching the story
 * from its epic. It hands that map, with the result's actions list, to EpicAccessor.changeEpics,
 * and getChanges returns the result kept from the latest resync or sync pass. resync checks every
 * story row in the forest against its epic. sync and enslave work from structure history events,
 * issues whose epic link or epic changed in Jira, and a set of possibly escaped stories. When
 * mySyncEpics is false, only the row and issue bookkeeping in Changes is filled.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongListMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.SourceOfTruth;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.commons.agile.AgileCommonUtil;
import com.almworks.structure.commons.agile.AgileForestVisitor;
import com.almworks.structure.commons.agile.AgileVisitorContext;
import com.almworks.structure.commons.util.RowIssueCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Synchronize epic field changes from structure forest to Agile Epic Link JIRA field.
 */
public class EpicsOut {
	/**
	 * When this is STRUCTURE, forest-derived epic changes are applied even to stories whose epic
	 * link was also changed in Jira; otherwise such stories keep the Jira value.
	 */
	private final SourceOfTruth mySourceOfTruth;
	/**
	 * Epic ids in scope; passed to the forest visitor, epicOf and findDETA, and checked before any
	 * change in onAdd, onMove and onRemove.
	 */
	private final LongSet myEpicsInScope;
	private final LongSet myStoriesInScope;
	private final EpicAccessor myEpicAccessor;
	/**
	 * When false, resync returns an empty result and sync records added, moved and parent-row data
	 * without touching epic links.
	 */
	private final boolean mySyncEpics;

	/**
	 * Set by resync and by the private sync at their start; enslave with no escapees returns a new
	 * Changes and leaves this as it was.
	 */
	private Changes myChanges;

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


	/* verify everything in the forest */
	@NotNull
	public Changes resync(Forest forest, RowIssueCache rowIssueCache, LongSet stories, LongSet structureIssues) {
		// Reset before the mySyncEpics check, so a disabled sync still returns and exposes an
		// empty result.
		myChanges = new Changes();
		if (!mySyncEpics)
			// not needed
			return myChanges;

		SyncLogger.get().setPrefix("[syncEpicsOut]");

		// Target epic to stories; key 0 means detach the story from its epic.
		SetMultimap<Long, Long> epicsToChange = HashMultimap.create();
		Set<Long> processesStructureIssues = Sets.newHashSet();
		// Epic-to-story pairs from the epic accessor; pairs later seen as a story row under that
		// same epic are removed, leaving stories linked in Jira but not placed under their epic in
		// the forest.
		LongLongListMap toRemoveFromEpic = new LongLongListMap();
		Set<Long> processedEpics = Sets.newHashSet();
		IndexedForest fi = new IndexedForest(forest);
		AgileSyncUtils.visitForest(fi, rowIssueCache, myEpicsInScope, stories, new AgileForestVisitor() {
			@Override
			public void onEpic(long epic, AgileVisitorContext context) {
				// An epic can appear in several rows; its stories are loaded only once.
				if (processedEpics.contains(epic))
					return;
				processedEpics.add(epic);
				LongList epicStories = myEpicAccessor.getStories(epic, myStoriesInScope);
				for (LongIterator it : epicStories) {
					long story = it.value();
					toRemoveFromEpic.put(epic, story);
				}
			}

			@Override
			public void onStory(int index, AgileVisitorContext context) {
				long story = context.issueId;
				long deta = context.getDetaIssue();
				// Runs before the duplicate check, so every row of the story clears its pair even
				// after the story was already processed.
				toRemoveFromEpic.remove(deta, story);

				// Later rows of the same story are skipped, so the first row visited decides its
				// target epic.
				if (!processesStructureIssues.add(story))
					return;

				long epic = AgileSyncUtils.epicOf(story, myEpicAccessor, myEpicsInScope);
				if (epic == deta)
					return;
				// A deta of 0 means the row is not under any epic; the story is detached only when
				// its current epic is itself an issue in the structure, e.g. story 2 at top level
				// with epic 10 in structureIssues gives (0, 2).
				if (deta == 0) {
					if (structureIssues.contains(epic)) {
						/* epic is in the structure but story is not, lets remove it */
						// todo not sure we can handle this
						epicsToChange.put(0L, story);
					}
				} else {
					epicsToChange.put(deta, story);
				}
			}
		});
		// Example: Jira links stories 1 and 2 to epic 10 but only 1 is found under epic 10, so
		// (10, 2) remains and story 2 is detached unless already scheduled for some epic.
		for (LongIterator it : toRemoveFromEpic.valuesAsList()) {
			if (!epicsToChange.containsValue(it.value()))
				epicsToChange.put(0L, it.value());
		}
		applyEpicChanges(epicsToChange);
		// Every scheduled story, detached or moved, is reported as affected.
		myChanges.affectedStoryIssues.addAll(LongArray.create(epicsToChange.values()));
		return myChanges;
	}

	@NotNull
	public Changes sync(@NotNull LongIterable jiraEpicChangedIssues, @NotNull LongSet jiraUpdatedIssues, @NotNull List<SyncEvent.Structure> structureEvents, Forest forest, RowIssueCache rowIssueCache) {
		// No possible escapees, so the forest pass only acts on stories whose deta issue was
		// updated in Jira.
		return sync(jiraEpicChangedIssues, jiraUpdatedIssues, structureEvents, LongSet.EMPTY, forest, rowIssueCache);
	}


	/* enslave all stories of non-issue epics */
	@NotNull
	public Changes enslave(@NotNull LongSet possibleEscapees, Forest forest, RowIssueCache rowIssueCache) {
		// Nothing to check, so a fresh result is returned without calling sync.
		if (possibleEscapees.isEmpty()) return new Changes();
		// With no events or Jira changes, only the forest pass runs, putting each escapee under
		// the deta issue it sits under.
		return sync(LongSet.EMPTY, LongSet.EMPTY, Collections.emptyList(), possibleEscapees, forest, rowIssueCache);
	}

	@NotNull
	private Changes sync(@NotNull LongIterable jiraEpicChangedIssues, @NotNull LongSet jiraUpdatedIssues, @NotNull List<SyncEvent.Structure> structureEvents, @NotNull LongSet possibleEscapees, Forest forest, RowIssueCache rowIssueCache) {
		myChanges = new Changes();
		if (forest == null)
			// can't do anything
			return myChanges; // todo agileprocess this situation
		SyncLogger.get().setPrefix("[syncEpicsOut]");
		// Story id to its epic as read now; any story in this map had its epic link changed in
		// Jira, which hasConflict treats as a conflict.
		Map<Long, Long> jiraChangesEpicMap = Maps.newHashMap();
		for (LongIterator it : jiraEpicChangedIssues) {
			long issueId = it.value();
			jiraChangesEpicMap.put(issueId, myEpicAccessor.getEpicOf(issueId));
		}
		SetMultimap<Long, Long> epicsToChange = LinkedHashMultimap.create(); // for every story, there is only one correct epic
		/* We will need to change epics for stories which is:
			super-set : issue hierarchy changed stories and it's parents
			super-set : issue link changed stories
			subset : of the stories, which have their epics among updated epics
			subset : of the stories, which structure rows are only under the correct epic
		 */
		for (final SyncEvent.Structure event : structureEvents) {
			for (final HistoryEntry.Change change : event.getHistoryEntry().getChanges()) {
				LongList pathFrom = change.getPathFrom();
				LongList pathTo = change.getPathTo();
				// For every operation but REMOVE, the last element of each path, the parent row,
				// goes into changedParentRows; for REMOVE it goes into removedParentRows.
				if (change.getOperation() != HistoryEntry.Operation.REMOVE) {
					// todo ignore rows within the same parent (reordering)
					if (pathFrom != null && pathFrom.size() > 0)
						myChanges.changedParentRows.add(AgileSyncUtils.getLast(pathFrom));
					if (pathTo != null && pathTo.size() > 0)
						myChanges.changedParentRows.add(AgileSyncUtils.getLast(pathTo));
				} else { // remove action
					if (pathFrom != null && pathFrom.size() > 0) {
						myChanges.removedParentRows.add(AgileSyncUtils.getLast(pathFrom));
					}
					if (pathTo != null && pathTo.size() > 0) {
						myChanges.removedParentRows.add(AgileSyncUtils.getLast(pathTo));
					}
				}
				// Each row of the change's forest is handled on its own; COPY is treated like ADD.
				for (LongIterator it : change.getForest().getRows()) {
					long rowId = it.value();
					switch (change.getOperation()) {
						case COPY:
						case ADD:
							onAdd(forest, rowIssueCache, jiraChangesEpicMap, epicsToChange, rowId);
							break;
						case MOVE:
							onMove(forest, rowIssueCache, jiraChangesEpicMap, epicsToChange, rowId);
							break;
						case REMOVE:
							// Only REMOVE gets pathFrom, since its rows are gone from the forest
							// and the former parents must come from the history entry.
							onRemove(forest, rowIssueCache, jiraChangesEpicMap, epicsToChange, rowId, pathFrom);
							break;
						default:
							break;
					}
				}
			}
		}
		if (mySyncEpics) {
			IndexedForest fi = new IndexedForest(forest);
			AgileSyncUtils.visitForest(fi, rowIssueCache, myEpicsInScope, myStoriesInScope, new AgileForestVisitor() {
				@Override
				public void onStory(int index, AgileVisitorContext context) {
					long story = context.issueId;
					long deta = context.getDetaIssue();

					boolean isEpicLinkChanged = jiraChangesEpicMap.containsKey(story);
					// Stories not under a deta issue, or whose epic link Jira changed, are left
					// alone here.
					if (deta == 0 || isEpicLinkChanged)
						return;
					// Example: deta 10 was updated in Jira and story 3 under it has epic 12, so
					// (10, 3) is scheduled; if story 3 already had epic 10 nothing changes.
					if (jiraUpdatedIssues.contains(deta) || possibleEscapees.contains(story)) {
						long epic = AgileSyncUtils.epicOf(story, myEpicAccessor, myEpicsInScope);
						if (deta == epic)
							return;
						epicsToChange.put(deta, story);
						myChanges.affectedStoryIssues.add(story);
					}
				}
			});
			applyEpicChanges(epicsToChange);
			// Key 0 stands for detaching, so it is not reported as a changed epic.
			for (Long epic : epicsToChange.keySet()) {
				if (epic != null && epic != 0)
					myChanges.changedEpics.add(epic);
			}
		}
		/* don't include moved issues into newely-added, these are covered differently */
		myChanges.addedIssues.removeAll(myChanges.movedIssues);
		return myChanges;
	}

	private void onRemove(Forest forest, RowIssueCache rowIssueCache, Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long rowId, LongList path) {
		if (!mySyncEpics) return; // not sure we ever remove story issues
		long y = rowIssueCache.getIssueId(rowId);
		if (mySourceOfTruth == SourceOfTruth.STRUCTURE || !hasConflict(jiraChangesEpicMap, y)) {
			long epic = myEpicAccessor.getEpicOf(y);
			if (!myEpicsInScope.contains(epic) || !myStoriesInScope.contains(y)) return; // if an epic is out of scope, it should not be modified
			if (epic != 0) {
				// The former path finds the deta the row was under; the story is detached only if
				// that is exactly its current epic and has a real row, so removing a row found
				// elsewhere keeps the link.
				AgileCommonUtil.Deta deta = AgileSyncUtils.findDETA(rowId, forest, rowIssueCache, myEpicsInScope, path);
				long x = deta.issue;
				long rx = deta.row;
				if (x != epic || rx == 0)
					return;
				epicsToChange.put(0L, y);
				myChanges.affectedStoryIssues.add(y);
			}
		}
	}

	private void onMove(Forest forest, RowIssueCache rowIssueCache, Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long rowId) {
		long y = rowIssueCache.getIssueId(rowId);
		if (y == 0)
			return;
		// Recorded before the epic checks, so moves are reported even when epics are not synced.
		myChanges.movedIssues.add(y);
		myChanges.movedRows.add(rowId);
		long jiraEpic = myEpicAccessor.getEpicOf(y);
		// An issue that is its own epic is an epic; moving it marks its in-scope stories as moved
		// too, and no epic link changes.
		if (jiraEpic == y) {
			myChanges.movedIssues.addAll(myEpicAccessor.getStories(jiraEpic, myStoriesInScope));
			return;
		}
		if (!mySyncEpics) return;

		// A story with no epic or an in-scope epic gets the epic found at its new position, which
		// may be 0 and so detach it.
		if ((jiraEpic == 0 || myEpicsInScope.contains(jiraEpic)) && myStoriesInScope.contains(y)) {
			AgileCommonUtil.Deta deta = AgileSyncUtils.findDETA(rowId, forest, rowIssueCache, myEpicsInScope, null);
			long forestEpic = deta.issue;
			changeEpic(jiraChangesEpicMap, epicsToChange, y, jiraEpic, forestEpic);
		}
	}

	private void onAdd(final Forest forest, RowIssueCache rowIssueCache, Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long rowId) {
		long y = rowIssueCache.getIssueId(rowId);
		if (y == 0)
			return;
		// Recorded whatever mySyncEpics is; sync later drops issues that were also moved.
		myChanges.addedIssues.add(y);
		if (!mySyncEpics) return;
		long epic = myEpicAccessor.getEpicOf(y);
		if (epic != 0 && !myEpicsInScope.contains(epic))
			return;

		// An added epic only marks its stories affected; their links stay as they are.
		if (epic == y) // epic issue was added, fix all its stories
			myChanges.affectedStoryIssues.addAll(myEpicAccessor.getStories(epic, myStoriesInScope));
		else if (myStoriesInScope.contains(y)) {
			AgileCommonUtil.Deta deta = AgileSyncUtils.findDETA(rowId, forest, rowIssueCache, myEpicsInScope, null);
			long x = deta.issue;
			// Only a nonzero deta leads to a change, so adding a story outside any epic does not
			// detach it.
			if (x != 0) {
				// story, no change in el - detach and/or attach
				changeEpic(jiraChangesEpicMap, epicsToChange, y, epic, x);
			}
		}
	}

	private void changeEpic(Map<Long, Long> jiraChangesEpicMap, SetMultimap<Long, Long> epicsToChange, long story, long jiraEpic, long forestEpic) {
		// Marked affected even when its epic stays the same.
		myChanges.affectedStoryIssues.add(story);
		if (forestEpic == jiraEpic)
			return; // no change
		// A story whose epic link also changed in Jira keeps the Jira value unless the structure
		// is the source of truth.
		if (mySourceOfTruth == SourceOfTruth.STRUCTURE || !hasConflict(jiraChangesEpicMap, story))
			epicsToChange.put(forestEpic, story);

	}

	private static boolean hasConflict(Map<Long, Long> jiraChangesEpicMap, long story) {
		return jiraChangesEpicMap.containsKey(story);
	}

	private void applyEpicChanges(SetMultimap<Long, Long> epicsToChange) {
		SyncLogger.get().debug("epicsToChange:", epicsToChange);
		// The current result's actions list is handed over with the map, so anything the accessor
		// adds there ends up in getChanges.
		myEpicAccessor.changeEpics(epicsToChange, myChanges.actions);
	}

	/**
	 * Result of one pass; changedParentRows, movedRows and removedParentRows hold row ids, the
	 * other sets hold issue ids.
	 */
	static class Changes {
		WritableLongSet changedParentRows = new LongOpenHashSet();
		WritableLongSet movedIssues = new LongOpenHashSet();
		WritableLongSet movedRows = new LongOpenHashSet();
		WritableLongSet addedIssues = new LongOpenHashSet();
		WritableLongSet affectedStoryIssues = new LongOpenHashSet();
		WritableLongSet removedParentRows = new LongOpenHashSet();
		WritableLongSet changedEpics = new LongOpenHashSet();

		List<MapObject> actions = new ArrayList<>();
	}
}
