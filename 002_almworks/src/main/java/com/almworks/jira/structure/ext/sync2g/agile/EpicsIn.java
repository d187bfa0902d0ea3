/*
 * Rearranges a forest so that story rows sit under the rows of their epics, and records which
 * parents changed. sync first merges duplicate in-scope rows among siblings. A visitor then walks
 * the forest and records a move for each changed story that is out of place: either to an epic row
 * found by the parent finder, or up to a higher ancestor. It also collects epic stories absent
 * under their epic rows and inserts them in the epic's story order. The recorded moves go to
 * OrphansResolver, with a second merge if it reports one is needed. Every change lands in one
 * Changes object that lives as long as this instance.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestScanControl;
import com.almworks.jira.structure.api2g.forest.ForestScanner;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.ext.sync2g.util.OrphanMoves;
import com.almworks.jira.structure.ext.sync2g.util.OrphansResolver;
import com.almworks.jira.structure.ext.sync2g.util.PossibleParentRowsFinder;
import com.almworks.jira.structure.ext.sync2g.util.SyncChangeListener;
import com.almworks.jira.structure.ext.sync2g.util.SyncUtil;
import com.almworks.jira.structure.util.IndexedForest;
import com.almworks.jira.structure.util.ItemForestBuffer;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.structure.commons.util.RowIssueCache;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.IntRange;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpicsIn {
  private final static Logger log = LoggerFactory.getLogger(EpicsIn.class);

  private final EpicAccessor myEpicAccessor;
  private final ItemResolver myItemResolver;
  /**
   * Issue ids treated as epics; only these and in-scope stories are merged, and only these count
   * as epic ancestors when deciding whether a bubbled story may move again.
   */
  private final LongSet myEpicsInScope;
  private final LongSet myStoriesInScope;
  private final RowManager myRowManager;
  private final boolean mySyncEpics;
  
  /**
   * Shared result of every sync call on this instance; it is never reset, so a second call returns
   * sets that also hold the first call's entries.
   */
  private final Changes myChanges = new Changes();

  /**
   * Cache from epic issue id to its stories in order, loaded on first request and kept afterwards;
   * the story filter passed at that first request decides its content for all later calls.
   */
  private final ListMultimap<Long,Long> myStoriesInOrder = ArrayListMultimap.create();
  private final PossibleParentRowsFinder myPossibleParentRowsFinder = new PossibleParentRowsFinder();
  
  public EpicsIn(boolean syncEpics, EpicAccessor epicAccessor, RowManager rowManager, ItemResolver itemResolver, LongSet epicsInScope, LongSet storiesInScope) {
    mySyncEpics = syncEpics;
    myEpicAccessor = epicAccessor;
    myItemResolver = itemResolver;
    myEpicsInScope = epicsInScope;
    myRowManager = rowManager;
    myStoriesInScope = storiesInScope;
  }

  public Changes sync(UpdatableForestSource ufs, Forest forest, RowIssueCache rowIssueCache, LongSet stories, LongSet epics) throws StructureException {
    // With epic sync off, the untouched Changes object is returned and the forest is not edited.
    if(!mySyncEpics)
      return myChanges;
    SyncLogger.get().debug("epics:", epics, "stories:", stories);
    mergeDuplicates(ufs, forest, rowIssueCache, stories);
    SyncChangeListener listener = new Listener(rowIssueCache);
    SyncLogger.get().setPrefix("[syncEpicsIn][moveOrphanedChildrenRows]");
    OrphanMoves orphanMoves = moveOrphanedChildrenRows(ufs, rowIssueCache, stories, listener);
    SyncLogger.get().setPrefix("[syncEpicsIn][moveOrphans]");
    // The forest is read again because the merge and the insertions of missing stories have
    // already changed ufs, so the indices of the earlier forest no longer match its rows.
    forest = ufs.getLatest().getForest();
    boolean needMerge = new OrphansResolver(myRowManager, ufs, forest, rowIssueCache, orphanMoves, listener).moveOrphans();
    // The resolver's true result means its moves may have put two rows of one issue under the same
    // parent, so duplicates are merged a second time on the newest forest.
    if (needMerge) {
      forest = ufs.getLatest().getForest();
      mergeDuplicates(ufs, forest, rowIssueCache, stories);
    }
    return myChanges;
  }
  
  /**
   * Walks the current forest once, records in the returned OrphanMoves where each misplaced
   * changed story row should go, then inserts the changed stories that no epic row holds yet.
   */
  private OrphanMoves moveOrphanedChildrenRows(UpdatableForestSource ufs, RowIssueCache rowIssueCache, LongSet changedStories, SyncChangeListener listener) throws StructureException {
    Forest forest = ufs.getLatest().getForest();
    IndexedForest fi = new IndexedForest(forest);

    SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;

    OrphanMoves m = new OrphanMoves();
    // Epic row to the changed stories of its epic that were not yet seen in place beneath it; what
    // is left after the walk gets inserted.
    final SetMultimap<Long, Long> missingStories = HashMultimap.create();
    // Epic rows whose story lists were already loaded into missingStories, so a row reached twice
    // is not refilled with stories already removed.
    final WritableLongSet checkedEpicRows = new LongOpenHashSet();
    // Epic row to the last row of a story found correctly placed under it; missing stories are
    // inserted after that row.
    final Map<Long, Long> insertAfter = Maps.newHashMap();
    AgileSyncUtils.visitForest(myEpicAccessor, fi, rowIssueCache, myEpicsInScope, myStoriesInScope, new AgileForestVisitor() {
      // Forest index ranges of the subtree moved or bubbled most recently around the current
      // story; a story inside one travels with its ancestor.
      IntRange curMoveRange = AgileSyncUtils.ZERO_RANGE;
      IntRange curBubbleRange = AgileSyncUtils.ZERO_RANGE;
      LongListHashIndex index = new LongListHashIndex(forest.getRows());
      IndexedForest indexedForest = new IndexedForest(forest);
      // Subtree range of each recorded move or bubble, mapped to its target row; ordered by the
      // range comparator so the range enclosing an index can be found.
      NavigableMap<IntRange, Long> moves = Maps.newTreeMap(AgileSyncUtils.RANGE_COMPARATOR); 
      NavigableMap<IntRange, Long> bubbles = Maps.newTreeMap(AgileSyncUtils.RANGE_COMPARATOR);
      // Both caches are keyed by parent row, so all siblings share one answer.
      Map<Long, Long> bubbleCache = Maps.newHashMap();
      Map<Long, Boolean> hasEpicAncestorWithinBubbleCache = Maps.newHashMap();

      @Override
      public void onEpic(long epic, AgileVisitorContext context) {
        initMissingsForEpic(epic, context.row);
      }

      private void initMissingsForEpic(long epic, long epicRow) {
        // Only the first visit of an epic row loads its stories; later visits return early.
        if (!checkedEpicRows.include(epicRow)) return;

        List<Long> epicStories = myEpicAccessor.getStories(epic, changedStories).toList();
        missingStories.putAll(epicRow, epicStories);
      }

      @Override
      public void onStory(int storyIndex, long epic, AgileVisitorContext context) {
        long story = context.issueId;
        long row = context.row;
        long deta = context.getDetaIssue();
        long detaRow = context.getDetaRow();

        // A story counts as in a move when it lies in the current move range, unless a bubble
        // range also holds it and ends no later than the move's range. For example, move 3..9 and
        // bubble 5..7 at index 6 gives a bubble, while bubble 2..12 gives a move.
        curMoveRange = AgileSyncUtils.narrowRange(context.index, moves.navigableKeySet());
        boolean inMove = curMoveRange.containsInteger(storyIndex) &&
          (!curBubbleRange.containsInteger(storyIndex) || curBubbleRange.getMaximumInteger() > curMoveRange.getMaximumInteger());
        boolean inBubble = !inMove && curBubbleRange.containsInteger(storyIndex);

        // Unchanged stories are never moved themselves, but one inside a moving subtree is noted
        // because its parent will change.
        if (!changedStories.contains(story)) {
          if (inMove || inBubble)
            myChanges.possibleEscapees.add(story);
          return;
        }

        // The story already sits under a row of its own epic and nothing above it moves, so it is
        // no longer missing there.
        if (deta == epic && !inMove && !inBubble) {
          if (debugLog != null) {
            debugLog.debug("row", row, "@" + storyIndex, "for", debugLog.issue(story), "is not orphaned");
          }
          if (deta != 0L) {
            missingStories.remove(detaRow, story);
            // Rows are visited top to bottom, so the last in-place story under an epic row wins
            // and missing stories go after it.
            insertAfter.put(detaRow, row);
          }
          return;
        }

        // The first candidate row is preferred; the second is used only when the first is zero or
        // negative.
        long[] rxs = myPossibleParentRowsFinder.find(storyIndex, epic, story, context.size, context.range.getMaximumInteger() + 1, rowIssueCache, fi);
        long destinationEpicRow = rxs[0] > 0 ? rxs[0] : rxs[1];
        if (destinationEpicRow != 0) {
          initMissingsForEpic(epic, destinationEpicRow);
          missingStories.remove(destinationEpicRow, story);

          if (destinationEpicRow != context.parentRow) {
            int destIndex = index.indexOf(destinationEpicRow);
            IntRange destinationRange = new IntRange(destIndex, fi.subtreeEnd(destIndex) - 1);
            // When the target epic row is an ancestor of the story, the story goes to the deepest
            // ancestor below it that stays put and belongs to the same epic, instead of jumping to
            // the epic row itself.
            long rowMoveTo = destinationRange.containsInteger(storyIndex) ? 
              findDeepestPossibleDestination(destinationEpicRow, context, epic) : destinationEpicRow;
            int destinationStoryIndex = index.indexOf(rowMoveTo);

            // A story whose enclosing moved subtree goes to the same row needs no move of its own;
            // it goes along as part of that subtree.
            if (inMove && rowMoveTo == moves.get(curMoveRange)) {
              if (debugLog != null) {
                debugLog.debug("found move passenger:", debugLog.row(row), "->", debugLog.row(rowMoveTo), ", epic:", debugLog.row(destinationEpicRow));
              }
            } else {
              m.addToX(rowMoveTo, story, row);
              m.y.put(row, rowMoveTo, 0L);
              curMoveRange = context.range;
              moves.put(context.range, rowMoveTo);

              if (debugLog != null) {
                debugLog.debug("found move:", debugLog.row(row), "->", debugLog.row(rowMoveTo), ", epic:", debugLog.row(destinationEpicRow));
                if (context.range.containsInteger(destinationStoryIndex)) {
                  debugLog.debug("found move into own subtree", debugLog.row(row));
                }
              }
            }
          }
        }

        // With no epic row to go to, a story climbs to a higher ancestor; a story already inside a
        // bubble does so only when an in-scope epic lies between it and the bubble's root.
        if (destinationEpicRow == 0 &&
          (!inBubble || hasEpicAncestorWithinBubble(context))) {
          long bubbleTo = findBubbleTo(context);
          if (bubbleTo != context.parentRow) {
            m.addToX(bubbleTo, story, row);
            m.y.put(row, bubbleTo, 0L);
            curBubbleRange = context.range;
            bubbles.put(context.range, bubbleTo);
            if (debugLog != null) {
              debugLog.debug("found bubble:", debugLog.row(row), "->", debugLog.row(bubbleTo));
            }
          }
        }
      }

      // Walks up from the story, stopping before the destination's index, and returns the first
      // ancestor that is outside every recorded move and bubble, has the given epic as its deta,
      // and is not a row of the story itself; otherwise the destination.
      private long findDeepestPossibleDestination(long rowMoveTo, AgileVisitorContext context, long epic) {
        int parentIdx = context.index;
        int indexMoveTo = index.indexOf(rowMoveTo);
        while ((parentIdx = indexedForest.parent(parentIdx)) > indexMoveTo) {
          long parentRow = fi.row(parentIdx);
          if (willKeepThePlace(parentIdx) && satisfyEpic(context, parentIdx, epic)
            && rowIssueCache.getIssueId(parentRow) != context.issueId)
            return parentRow;
        }
        return rowMoveTo;
      }

      // Checks ancestors strictly below the current bubble's root row for an issue in
      // myEpicsInScope.
      private boolean hasEpicAncestorWithinBubble(AgileVisitorContext context) {
        Boolean cachedResult = hasEpicAncestorWithinBubbleCache.get(context.parentRow);
        if (cachedResult != null)
          return cachedResult;

        int parentIdx = context.index;
        int bubbleRoot = curBubbleRange.getMinimumInteger();
        boolean result = false;
        while ((parentIdx = indexedForest.parent(parentIdx)) > bubbleRoot) {
          long issueId = rowIssueCache.getIssueId(indexedForest.row(parentIdx));
          if (myEpicsInScope.contains(issueId)) {
            result = true;
            break;
          }
        }
        hasEpicAncestorWithinBubbleCache.put(context.parentRow, result);
        return result;
      }

      private boolean willKeepThePlace(int parent) {
        return CollectionUtils.isEmpty(AgileSyncUtils.containing(parent, moves.navigableKeySet())) &&
          CollectionUtils.isEmpty(AgileSyncUtils.containing(parent, bubbles.navigableKeySet()));
      }

      @Override
      public void onLevelUp(AgileVisitorContext context, int depth, int lastDepth,
        LongArray closedParentRows)
      {
        // The bubble range is narrowed again when the walk goes back up, since the story may have
        // left the subtree that was bubbled.
        curBubbleRange = AgileSyncUtils.narrowRange(context.index, bubbles.navigableKeySet());
      }


      // Walks the epic path from its first entry and stops at the first positive epic or the first
      // parent row inside a moved subtree. It returns the last parent row passed before stopping,
      // or 0 for the forest root when the very first entry stops the walk.
      private long findBubbleTo(AgileVisitorContext context)  {
        Long cachedBubble = bubbleCache.get(context.parentRow);
        if (cachedBubble != null) return cachedBubble;
        int ind = -1;
        for (int j = 0; j < context.epicPath.size(); j++) {
          long epic = context.epicPath.get(j);
          if (epic > 0)
            break;
          int forestIndex = index.indexOf(context.parentRows.get(j));
          if (CollectionUtils.isNotEmpty(AgileSyncUtils.containing(forestIndex, moves.navigableKeySet())))
            break;
          ind = j;
        }
        long bubbleTo;
        if (ind > -1)
          bubbleTo = context.parentRows.get(ind);
        else
          bubbleTo = 0;
        bubbleCache.put(context.parentRow, bubbleTo);
        return bubbleTo;
      }
    });

    if (debugLog != null)
      debugLog.debug("orphanMoves:", m.x.isEmpty() ? "<empty>" : "\n" + m);

    fillMissings(ufs, missingStories, insertAfter, changedStories, rowIssueCache, listener);
    return m;
  }

  /**
   * True only when the row at that index has a deta whose issue is the given epic.
   */
  private boolean satisfyEpic(AgileVisitorContext context, int parent, long epic) {
    AgileSyncUtils.Deta deta = context.detaByIndex(parent);
    return deta != null && deta.issue == epic;
  }

  /**
   * Each epic row left in missingStories gets its missing stories inserted as children, in the
   * epic's story order; epic rows whose stories were all found have no key left in the multimap
   * and are skipped.
   */
  private void fillMissings(UpdatableForestSource ufs, SetMultimap<Long, Long> missingStories,
    Map<Long, Long> insertAfter, LongSet changedStories,
    RowIssueCache rowIssueCache, SyncChangeListener listener) throws StructureException
  {
    SyncLogger.get().setPrefix("[syncEpicsIn][fillMissing]");
    ItemForestBuffer addedForest = new ItemForestBuffer(myItemResolver);
    for (Long rx : missingStories.keySet()) {
      Set<Long> stories = missingStories.get(rx);
      List<Long> missingOrdered = getStoriesInOrder(rx, changedStories, rowIssueCache);
      // Keeps the epic's order while dropping stories already in place.
      missingOrdered.retainAll(stories);
      // Without an in-place story for this row, the insertion point comes from the nnl value of a
      // missing key.
      long after = StructureUtil.nnl(insertAfter.get(rx));
      LongList issuesToAdd = LongArray.create(missingOrdered);
      SyncUtil.insert(ufs, addedForest, issuesToAdd, rx, after);
      listener.onInsert(rx, issuesToAdd);
    }
  }

  /**
   * Returns a fresh list on every call, so the retainAll in fillMissings does not change the
   * cached order; a row without an issue yields an empty list.
   */
  private List<Long> getStoriesInOrder(Long parentRow, LongSet stories, RowIssueCache rowIssueCache) {
    long issueId = rowIssueCache.getIssueId(parentRow);
    List<Long> epicStories = Lists.newArrayList();
    if (issueId == 0)
      return epicStories;
    if (!myStoriesInOrder.containsKey(issueId)) {
      myStoriesInOrder.putAll(issueId, myEpicAccessor.getStories(issueId, stories).toList());
    }
    epicStories.addAll(myStoriesInOrder.get(issueId));
    return epicStories;
  }

  /**
   * Merges duplicate in-scope sibling rows, first among the roots under parent 0 and then among
   * the children of every row in top-down order.
   */
  private void mergeDuplicates(final UpdatableForestSource ufs, Forest forest, final RowIssueCache rowIssueCache, final LongSet storiesInScope) throws StructureException {
    SyncLogger.get().setPrefix("[syncEpicsIn][mergeDuplicates]");
    final LongLongOpenHashMap alreadyFoundIssues = new LongLongOpenHashMap();
    mergeDuplicates(alreadyFoundIssues, 0, forest.getRoots(), ufs, rowIssueCache, storiesInScope);
    forest.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long rx) {
        // The scanner callback cannot throw a checked exception, so it is wrapped as a runtime
        // one.
        try {
          mergeDuplicates(alreadyFoundIssues, rx, forest.getChildrenAtIndex(control.getIndex()), ufs, rowIssueCache, storiesInScope);
        } catch (StructureException e) {
          throw new StructureRuntimeException(e);
        }
      }
    });
  }

  private void mergeDuplicates(LongLongOpenHashMap alreadyFoundIssues, long parentRow, LongArray children,
    UpdatableForestSource ufs, RowIssueCache rowIssueCache, LongSet storiesInScope) throws StructureException
  {
    // One map is reused for every sibling group; clearing it keeps duplicates from matching across
    // different parents.
    alreadyFoundIssues.clear();
    for (WritableLongListIterator iterator = children.iterator(); iterator.hasNext();) {
      LongIterator ryi = iterator.next();
      long ry = ryi.value();
      long y = rowIssueCache.getIssueId(ry);
      if (y == 0 || !myEpicsInScope.contains(y) && !storiesInScope.contains(y)) continue; // don't touch non-scope stories
      Long ry0 = alreadyFoundIssues.get(y);
      // The hppc map returns 0 for an absent key, and row ids are positive, so a value above zero
      // means an earlier sibling holds the same issue and this row is merged with that first one.
      if (ry0 > 0) {
        SyncUtil.merge(ufs, myRowManager, ry, ry0);
        updateParentsOnMove(parentRow, y, rowIssueCache);
      } else {
        alreadyFoundIssues.put(y, ry);
      }
    }
  }

  /**
   * Marks a moved issue and its new parent as changed: the parent's issue if it has one, otherwise
   * the parent row itself, where 0 stands for the root.
   */
  private void updateParentsOnMove(long parentRow, long issue, RowIssueCache rowIssueCache) {
    myChanges.changedParentIssues.add(issue);
    if (parentRow == 0)
      myChanges.changedParentRows.add(parentRow);
    else {
      long parentIssue = rowIssueCache.getIssueId(parentRow);
      if (parentIssue == 0) {
        myChanges.changedParentRows.add(parentRow);
      } else {
        myChanges.changedParentIssues.add(parentIssue);
      }
    }
  }

  static class Changes {
    WritableLongSet changedParentRows = new LongOpenHashSet();
    WritableLongSet changedParentIssues = new LongOpenHashSet();
    /**
     * Unchanged stories that lie inside a subtree being moved or bubbled, so they may end up under
     * a different parent.
     */
    WritableLongSet possibleEscapees = new LongOpenHashSet();
  }

  private class Listener implements SyncChangeListener {
    private final RowIssueCache myRowIssueCache;

    private Listener(RowIssueCache rowIssueCache) {
      myRowIssueCache = rowIssueCache;
    }

    @Override
    public void onInsert(long parentRow, LongIterable addedIssues) {
      // Inserted issues get a new parent, so they and the parent row are both recorded.
      myChanges.changedParentIssues.addAll(addedIssues);
      myChanges.changedParentRows.add(parentRow);
    }

    @Override
    public void onMove(long parentRow, long issueId) {
      updateParentsOnMove(parentRow, issueId, myRowIssueCache);
    }
  }
}
