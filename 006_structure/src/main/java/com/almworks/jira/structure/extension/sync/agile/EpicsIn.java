/*
 * Brings a forest in line with the epic–story links reported by the EpicAccessor. When syncing is
 * on, sync first merges sibling rows that show the same in-scope issue. It then walks the forest
 * once to plan moves of changed story rows under their epic's row, or to bubble them upward when
 * no epic row fits, and inserts stories an epic row lacks. OrphansResolver then carries out the
 * planned moves, and duplicates are merged again if it asks for that. Each step re-reads the
 * latest forest from the ForestSource because earlier steps edit it, and everything touched is
 * collected in one Changes instance that sync returns.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.util.SyncChangeListener;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.sync.ItemForestBuffer;
import com.almworks.jira.structure.extension.sync.OrphanMoves;
import com.almworks.jira.structure.extension.sync.OrphansResolver;
import com.almworks.jira.structure.extension.sync.PossibleParentRowsFinder;
import com.almworks.jira.structure.extension.sync.SyncUtil;
import com.almworks.structure.commons.agile.AgileCommonUtil;
import com.almworks.structure.commons.agile.AgileForestVisitor;
import com.almworks.structure.commons.agile.AgileVisitorContext;
import com.almworks.structure.commons.util.ClosedIntRange;
import com.almworks.structure.commons.util.RowIssueCache;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * myChanges and myStoriesInOrder are never cleared, so repeated calls to sync on one instance add
 * to the same Changes and reuse story lists already loaded.
 */
public class EpicsIn {
    private static final Logger log = LoggerFactory.getLogger(EpicsIn.class);
    /**
     * When false, sync returns the current Changes without reading or editing the forest.
     */
    private final boolean mySyncEpics;
    private final EpicAccessor myEpicAccessor;
    private final ItemResolver myItemResolver;
    /**
     * Issues treated as epics: they select rows for duplicate merging, are passed to the forest
     * visitor and mark epic ancestors inside a bubbled subtree.
     */
    private final LongSet myEpicsInScope;
    private final LongSet myStoriesInScope;
    private final RowManager myRowManager;
    /**
     * Filled by mergeDuplicates, by the Listener during inserts and moves, and by the visitor's
     * escapee check.
     */
    private final Changes myChanges = new Changes();
    /**
     * Stories of each epic issue in the order EpicAccessor returns them, loaded on first use per
     * issue and used to order inserted stories.
     */
    private final ListMultimap<Long, Long> myStoriesInOrder = ArrayListMultimap.create();
    private final PossibleParentRowsFinder myPossibleParentRowsFinder = new PossibleParentRowsFinder();

    public EpicsIn(boolean syncEpics, EpicAccessor epicAccessor, RowManager rowManager, ItemResolver itemResolver, LongSet epicsInScope, LongSet storiesInScope) {
        mySyncEpics = syncEpics;
        myEpicAccessor = epicAccessor;
        myItemResolver = itemResolver;
        myEpicsInScope = epicsInScope;
        myRowManager = rowManager;
        myStoriesInScope = storiesInScope;
    }

    /**
     * The stories set is both the scope for duplicate merging and the filter for which stories get
     * moved or inserted; epics is only logged.
     */
    public Changes sync(ForestSource ufs, Forest forest, RowIssueCache rowIssueCache, final LongSet stories, LongSet epics) throws StructureException {
        if (!mySyncEpics) {
            return myChanges;
        }

        SyncLogger.get().debug("epics:", epics, "stories:", stories);
        mergeDuplicates(ufs, forest, rowIssueCache, stories);
        SyncChangeListener listener = new Listener(rowIssueCache);
        SyncLogger.get().setPrefix("[syncEpicsIn][moveOrphanedChildrenRows]");
        // Besides planning moves, this call inserts missing stories, so the forest read earlier is
        // stale afterwards.
        OrphanMoves orphanMoves = moveOrphanedChildrenRows(ufs, rowIssueCache, stories, listener);

        SyncLogger.get().setPrefix("[syncEpicsIn][moveOrphans]");
        // Re-read because fillMissings has inserted rows.
        forest = ufs.getLatest().getForest();
        // OrphansResolver applies the planned moves; a true result triggers a second duplicate
        // merge on the forest as it stands after those moves.
        boolean needMerge = new OrphansResolver(myRowManager, ufs, forest, rowIssueCache, orphanMoves, listener).moveOrphans();
        if (needMerge) {
            forest = ufs.getLatest().getForest();
            mergeDuplicates(ufs, forest, rowIssueCache, stories);
        }
        return myChanges;
    }

    /**
     * Plans moves in one visitor pass, then inserts missing stories and returns the plan; addToX
     * and y.put record each move, keyed by destination and by moved row.
     */
    private OrphanMoves moveOrphanedChildrenRows(ForestSource ufs, final RowIssueCache rowIssueCache, final LongSet changedStories,
            SyncChangeListener listener) throws StructureException
    {
        Forest forest = ufs.getLatest().getForest();
        final IndexedForest fi = new IndexedForest(forest);
        // Null when debug logging is off, so debug messages are built only when they will be
        // written.
        final SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;

        final OrphanMoves orphanMoves = new OrphanMoves();
        // Epic row to the changed stories of its epic not yet found beneath it; whatever is left
        // after the walk is inserted by fillMissings.
        final SetMultimap<Long, Long> missingStories = HashMultimap.create();
        // Makes each epic row load its story list once.
        final WritableLongSet checkedEpicRows = new LongOpenHashSet();
        // Epic row to the last row, in forest order, of a story already placed correctly under it;
        // missing stories are inserted after that row.
        final Map<Long, Long> insertAfter = new HashMap<Long, Long>();

        AgileSyncUtils.visitForest(fi, rowIssueCache, myEpicsInScope, myStoriesInScope, new AgileForestVisitor() {
            ClosedIntRange curMoveRange = AgileSyncUtils.ZERO_RANGE;   // ranges where children code may be moved to
            ClosedIntRange curBubbleRange = AgileSyncUtils.ZERO_RANGE; // ranges where children code may be bubbled to

            // Maps a row to its forest index so destination rows can be compared with visit
            // positions.
            LongListHashIndex index = new LongListHashIndex(forest.getRows());
            IndexedForest indexedForest = new IndexedForest(forest);
            // Subtree range of each moved or bubbled story row to its destination; later rows look
            // up these ranges to learn whether an ancestor is being relocated.
            NavigableMap<ClosedIntRange, Long> moves = new TreeMap<ClosedIntRange, Long>(AgileSyncUtils.RANGE_COMPARATOR);
            NavigableMap<ClosedIntRange, Long> bubbles = new TreeMap<ClosedIntRange, Long>(AgileSyncUtils.RANGE_COMPARATOR);
            // Both caches are keyed by parent row because siblings share ancestors, so each answer
            // is computed once per parent.
            Map<Long, Long> bubbleCache = new HashMap<Long, Long>();
            Map<Long, Boolean> hasEpicAncestorWithinBubbleCache = new HashMap<Long, Boolean>();

            @Override
            public void onEpic(long epic, AgileVisitorContext context) {
                initMissingsForEpic(epic, context.row);
            }

            private void initMissingsForEpic(long epic, long epicRow) {
                // Only the first visit of an epic row loads its stories; later visits, including
                // calls from onStory for a destination not reached yet, stop here.
                if (!checkedEpicRows.include(epicRow)) return;
                List<Long> epicStories = myEpicAccessor.getStories(epic, changedStories).toList();
                missingStories.putAll(epicRow, epicStories);
            }

            @Override
            public void onStory(int i, AgileVisitorContext context) {
                long story = context.issueId;
                long row = context.row;
                long deta = context.getDetaIssue();
                long detaRow = context.getDetaRow();

                // narrow the current move range to the one that still contains this row
                curMoveRange = AgileSyncUtils.narrowRange(context.index, moves.navigableKeySet());
                // When both ranges hold i, the inner one wins, and a tie goes to the bubble.
                // Example: move [10,14] and bubble [8,20] give inMove, since 20 > 14; bubble
                // [11,13] inside move [10,14] gives inBubble.
                boolean inMove = curMoveRange.contains(i) && (!curBubbleRange.contains(i) || curBubbleRange.getMax() > curMoveRange.getMax());
                boolean inBubble = !inMove && curBubbleRange.contains(i);

                // Unchanged stories are never moved on their own; if they lie inside a subtree
                // that will move or bubble, they are reported as possible escapees.
                if (!changedStories.contains(story)) {
                    if (inMove || inBubble) {
                        myChanges.possibleEscapees.add(story);
                    }
                    return;
                }

                long epic = AgileSyncUtils.epicOf(story, myEpicAccessor, myEpicsInScope);

                // A story needs handling when its deta issue is not its epic, or when an ancestor
                // is being moved or bubbled and could carry it away from its epic.
                if (deta != epic || inMove || inBubble) {
                    long[] possibleParentRows = myPossibleParentRowsFinder.find(i, epic, story, context.size, context.range.getMax() + 1, rowIssueCache, fi);
                    // The first candidate is used when positive, otherwise the second; 0 means no
                    // epic row fits and the story goes to the bubble step.
                    long destinationEpicRow = possibleParentRows[0] > 0 ? possibleParentRows[0] : possibleParentRows[1];

                    // -----------------
                    // 1. proper epic
                    // -----------------
                    if (destinationEpicRow != 0) {
                        // The destination may be an epic row the walk has not reached yet, so its
                        // story list is loaded before this story is struck from it.
                        initMissingsForEpic(epic, destinationEpicRow);

                        // a. remove from missing
                        missingStories.remove(destinationEpicRow, story);

                        // A story already directly under the destination stays where it is.
                        if (destinationEpicRow != context.parentRow) {
                            // b. add to move
                            int destIndex = index.indexOf(destinationEpicRow);
                            // Inclusive index range of the destination's subtree; subtreeEnd is
                            // exclusive, hence the -1.
                            ClosedIntRange destinationRange = new ClosedIntRange(destIndex, fi.subtreeEnd(destIndex) - 1);
                            // we might stay within the same subtree but still have move
                            long effectiveDestination = destinationRange.contains(i) ? findDeepestPossibleDestination(destinationEpicRow, context, epic) : destinationEpicRow;
                            int effectiveDestIndex = index.indexOf(effectiveDestination);
                            // If the enclosing move already goes to the same destination, the
                            // story rides along with it and gets no move of its own.
                            if (inMove && effectiveDestination == moves.get(curMoveRange)) {
                                if (debugLog != null) {
                                    debugLog.debug("found move passenger:", debugLog.row(row), "->", debugLog.row(effectiveDestination),
                                            ", epic:", debugLog.row(destinationEpicRow));
                                }
                            } else {
                                // Records the move and makes this story's subtree the current move
                                // range so its descendants can be recognised as passengers.
                                orphanMoves.addToX(effectiveDestination, story, row);
                                orphanMoves.y.put(row, effectiveDestination, 0L);
                                curMoveRange = context.range;
                                moves.put(context.range, effectiveDestination);
                                if (debugLog != null) {
                                    debugLog.debug("found move:", debugLog.row(row), "->", debugLog.row(effectiveDestination),
                                            ", epic:", debugLog.row(destinationEpicRow));

                                    if (context.range.contains(effectiveDestIndex)) {
                                        debugLog.debug("found move into own subtree", debugLog.row(row));
                                    }
                                }
                            }
                        }
                    }

                    // -----------------
                    // 2. bubble to nearest epic, if it is not under required epic
                    // -----------------
                    if (destinationEpicRow == 0 && (!inBubble || hasEpicAncestorWithinBubble(context))) {
                        // Inside an existing bubble, a story is bubbled again only if an epic lies
                        // between it and the bubbled root; otherwise it travels with the bubble.
                        long bubbleTo = findBubbleTo(context);
                        if (bubbleTo != context.parentRow) {
                            orphanMoves.addToX(bubbleTo, story, row);
                            orphanMoves.y.put(row, bubbleTo, 0L);
                            curBubbleRange = context.range;
                            bubbles.put(context.range, bubbleTo);
                            if (debugLog != null) {
                                debugLog.debug("found bubble:", debugLog.row(row), "->", debugLog.row(bubbleTo));
                            }
                        }
                    }
                } else {
                    if (debugLog != null) {
                        debugLog.debug("row", row, "@" + i, "for", debugLog.issue(story), "is not orphaned");
                    }
                    // Reached when deta equals the story's epic; when both are 0 the story has no
                    // epic row above it and nothing is recorded.
                    if (deta != 0) {
                        // remove from missings if already in epic
                        missingStories.remove(detaRow, story);
                        // Overwritten by each later story, so insertions land after the last
                        // correctly placed story of that epic row.
                        insertAfter.put(detaRow, row);
                    }
                }
            }

            // Walks up from the story through ancestors strictly below the destination row,
            // nearest first, and returns the first one that stays in place, is under the required
            // epic and shows a different issue than the story. If none qualifies, it returns the
            // destination row. Example: destination at 3, story at 9 with parents 7 and 5; 7 lies
            // in a move range, 5 has the epic as deta, so the row at 5 is returned.
            private long findDeepestPossibleDestination(long rowMoveTo, AgileVisitorContext context, long epic) {
                int parent = context.index;
                int indexMoveTo = index.indexOf(rowMoveTo);
                while ((parent = indexedForest.parent(parent)) > indexMoveTo) {
                    long parentRow = fi.row(parent);
                    if (!willKeepThePlace(parent)) {
                        continue;
                    }
                    if (!satisfyEpic(context, parent, epic)) {
                        continue;
                    }
                    if (rowIssueCache.getIssueId(parentRow) == context.issueId) {
                        continue;
                    }
                    return parentRow;
                }
                return rowMoveTo;
            }

            // Tells whether an ancestor strictly below the current bubble root is an epic in
            // scope, caching the answer per parent row.
            private boolean hasEpicAncestorWithinBubble(AgileVisitorContext context) {
                Boolean cachedResult = hasEpicAncestorWithinBubbleCache.get(context.parentRow);
                if (cachedResult != null) {
                    return cachedResult;
                }

                int parent = context.index;
                // Ancestors are checked up to the bubble root but not the root itself.
                int bubbleRoot = curBubbleRange.getMin();

                boolean result = false;
                while ((parent = indexedForest.parent(parent)) > bubbleRoot) {
                    long parentIssue = rowIssueCache.getIssueId(indexedForest.row(parent));
                    if (myEpicsInScope.contains(parentIssue)) {
                        result = true;
                        break;
                    }
                }
                hasEpicAncestorWithinBubbleCache.put(context.parentRow, result);
                return result;
            }

            // True when no planned move or bubble range contains the index, so that ancestor will
            // not be relocated.
            private boolean willKeepThePlace(int parent) {
                return CollectionUtils.isEmpty(AgileSyncUtils.containing(parent, moves.navigableKeySet()))
                        && CollectionUtils.isEmpty(AgileSyncUtils.containing(parent, bubbles.navigableKeySet()));
            }

            @Override
            public void onLevelUp(AgileVisitorContext context, int depth, int lastDepth, LongArray closedParentRows) {
                // forget which bubbles were possible on this level
                curBubbleRange = AgileSyncUtils.narrowRange(context.index, bubbles.navigableKeySet());
            }

            // Scans the aligned epicPath and parentRows from index 0 and stops at the first
            // positive epic or the first parent inside a move range; the parent before the stop
            // point is the target, or 0 if the scan stops at once. Example: epicPath [0,0,5],
            // parentRows [r0,r1,r2], no moves: the scan stops at 2 and returns r1.
            private long findBubbleTo(AgileVisitorContext context) {
                Long cachedBubble = bubbleCache.get(context.parentRow);
                if (cachedBubble != null) {
                    return cachedBubble;
                }

                int ind = -1;
                for (int j = 0; j < context.epicPath.size(); j++) {
                    long epic = context.epicPath.get(j);
                    if (epic > 0) {
                        break;
                    }

                    int forestIndex = index.indexOf(context.parentRows.get(j));
                    // exclude parent which is inside range where moves were performed (i.e., we moved some parent)
                    if (CollectionUtils.isNotEmpty(AgileSyncUtils.containing(forestIndex, moves.navigableKeySet()))) {
                        break;
                    }
                    ind = j;
                }
                long bubbleTo;
                if (ind > -1) {
                    bubbleTo = context.parentRows.get(ind);
                } else {
                    bubbleTo = 0;
                }

                // The 0 result is cached too, so siblings reuse it.
                bubbleCache.put(context.parentRow, bubbleTo);
                return bubbleTo;
            }

        });

        if (debugLog != null) {
            debugLog.debug("orphanMoves:", orphanMoves.x.isEmpty() ? "<empty>" : ("\n" + orphanMoves));
        }
        // Missing stories are inserted now, before the planned orphan moves are applied by the
        // caller.
        fillMissings(ufs, missingStories, insertAfter, changedStories, rowIssueCache, listener);
        return orphanMoves;
    }

    /**
     * True when the deta at that forest index exists and shows the given epic issue.
     */
    private boolean satisfyEpic(AgileVisitorContext context, int parent, long epic) {
        AgileCommonUtil.Deta deta = context.detaByIndex(parent);
        return deta != null && deta.issue == epic;
    }

    private void fillMissings(ForestSource ufs, SetMultimap<Long, Long> missingStories, Map<Long, Long> insertAfter,
            LongSet changedStories, RowIssueCache rowIssueCache, SyncChangeListener listener) throws StructureException {
        SyncLogger.get().setPrefix("[syncEpicsIn][fillMissing]");
        ItemForestBuffer addedForest = new ItemForestBuffer(myItemResolver);
        // A Guava multimap's keySet holds only keys that still have values, so epic rows whose
        // stories were all found are skipped.
        for (Long row : missingStories.keySet()) {
            Set<Long> stories = missingStories.get(row);
            List<Long> missingOrdered = getStoriesInOrder(row, changedStories, rowIssueCache);
            // Keeps EpicAccessor's order while restricting the list to the stories still missing.
            missingOrdered.retainAll(stories);
            // Epic rows without a correctly placed story have no insertAfter entry.
            long after = StructureUtil.nnl(insertAfter.get(row));
            LongList issuesToAdd = LongArray.create(missingOrdered);
            SyncUtil.insert(ufs, addedForest, issuesToAdd, row, after);
            // The Listener records the epic row and the inserted issues in Changes.
            listener.onInsert(row, issuesToAdd);
        }
    }

    /**
     * Returns a fresh list, so the caller's retainAll leaves the cache intact. A parent row with
     * no issue yields an empty list, and the stories filter applies only to the first load of each
     * epic issue.
     */
    private List<Long> getStoriesInOrder(Long parentRow, LongSet stories, RowIssueCache rowIssueCache) {
        long issueId = rowIssueCache.getIssueId(parentRow);
        List<Long> epicStories = Lists.newArrayList();
        if (issueId == 0) {
            return epicStories;
        }
        if (!myStoriesInOrder.containsKey(issueId)) {
            myStoriesInOrder.putAll(issueId, myEpicAccessor.getStories(issueId, stories).toList());
        }
        epicStories.addAll(myStoriesInOrder.get(issueId));
        return epicStories;
    }

    /**
     * Root rows are checked first, under parent 0, then the children of every row in a downward
     * scan; checked exceptions are wrapped because the scanner callback cannot throw them.
     */
    private void mergeDuplicates(ForestSource ufs, Forest forest, final RowIssueCache rowIssueCache, final LongSet storiesInScope) throws StructureException {
        SyncLogger.get().setPrefix("[syncEpicsIn][mergeDuplicates]");
        final LongLongOpenHashMap alreadyFoundIssues = new LongLongOpenHashMap();
        mergeDuplicates(alreadyFoundIssues, 0, forest.getRoots(), ufs, rowIssueCache, storiesInScope);
        forest.scanDownwards(new ForestScanner() {
            @Override
            public void acceptRow(@NotNull ForestScanControl control, long row) {
                try {
                    mergeDuplicates(alreadyFoundIssues, row, forest.getChildrenAtIndex(control.getIndex()), ufs, rowIssueCache, storiesInScope);
                } catch (StructureException e) {
                    throw new StructureRuntimeException(e);
                }
            }
        });
    }


    /**
     * Only siblings of one parent are compared, since the map is cleared on each call, and only
     * epics in scope or stories in the given set count. Example: children 11, 12, 13 showing
     * issues A, B, A pass rows 13 and 11 to SyncUtil.merge.
     */
    private void mergeDuplicates(LongLongOpenHashMap alreadyFoundIssues, long parentRow, LongArray children, ForestSource ufs, RowIssueCache rowIssueCache, LongSet storiesInScope) throws StructureException {
        alreadyFoundIssues.clear();

        for (LongIterator rowIterator : children) {
            long row = rowIterator.value();
            long issueId = rowIssueCache.getIssueId(row);
            if (issueId == 0 || (!myEpicsInScope.contains(issueId) && !storiesInScope.contains(issueId))) {
                continue;
            }
            long alreadyFoundRow = alreadyFoundIssues.get(issueId);
            if (alreadyFoundRow > 0) {
                SyncUtil.merge(ufs, myRowManager, row, alreadyFoundRow);
                updateParentsOnMove(parentRow, issueId, rowIssueCache);
            } else {
                alreadyFoundIssues.put(issueId, row);
            }
        }
    }

    /**
     * Records the issue together with its parent: the parent's issue when the parent row shows
     * one, otherwise the parent row itself, with 0 used for roots by mergeDuplicates.
     */
    private void updateParentsOnMove(long parentRow, long issue, RowIssueCache rowIssueCache) {
        myChanges.changedParentIssues.add(issue);
        if (parentRow == 0) {
            myChanges.changedParentRows.add(parentRow);
        } else {
            long parentIssue = rowIssueCache.getIssueId(parentRow);
            if (parentIssue == 0) {
                myChanges.changedParentRows.add(parentRow);
            } else {
                myChanges.changedParentIssues.add(parentIssue);
            }
        }
    }

    /**
     * Result of sync: parent rows without issues whose children changed, issues that moved or
     * gained children, and unchanged stories inside relocated subtrees.
     */
    static class Changes {
        WritableLongSet changedParentRows = new LongOpenHashSet();
        WritableLongSet changedParentIssues = new LongOpenHashSet();
        WritableLongSet possibleEscapees = new LongOpenHashSet();
    }

    /**
     * Turns insert and move callbacks from fillMissings and OrphansResolver into entries in
     * myChanges; moves are recorded the same way as merges.
     */
    private class Listener implements SyncChangeListener {
        private final RowIssueCache myRowIssueCache;

        private Listener(RowIssueCache rowIssueCache) {
            this.myRowIssueCache = rowIssueCache;
        }

        @Override
        public void onInsert(long parentRow, LongIterable addedIssues) {
            myChanges.changedParentIssues.addAll(addedIssues);
            myChanges.changedParentRows.add(parentRow);
        }

        @Override
        public void onMove(long parentRow, long issueId) {
            updateParentsOnMove(parentRow, issueId, myRowIssueCache);
        }
    }
}
