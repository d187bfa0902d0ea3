/*
 * Reconciles the placement of story rows under epic rows in a forest, then reports which parents
 * were touched. sync first merges sibling rows that show the same in-scope epic or story. It then
 * walks the latest forest to plan moves for changed stories that sit under the wrong epic, and
 * inserts changed stories that their epic row lacks. OrphansResolver carries out the planned
 * moves, and a second merge runs if it asks for one. Each step reads ufs.getLatest() again,
 * because the previous step may have changed the forest, and each step adds to one shared Changes
 * object.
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
  private static final Logger log = LoggerFactory.getLogger(EpicsIn.class);

  /**
   * When false, sync does no work and returns the Changes object unchanged.
   */
  private final boolean mySyncEpics;
  private final EpicAccessor myEpicAccessor;
  private final ItemResolver myItemResolver;
  private final LongSet myEpicsInScope;
  private final LongSet myStoriesInScope;
  private final RowManager myRowManager;

  /**
   * Shared by every step and by Listener; sync returns this same instance, so it keeps growing
   * across calls on one EpicsIn.
   */
  private final Changes myChanges = new Changes();

  /**
   * Per-epic cache of its stories in the order EpicAccessor gives them; filled on first use and
   * never cleared.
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
   * The forest argument is used only by the first merge; later steps read the latest forest from
   * ufs, because merges and moves change it.
   */
  public Changes sync(ForestSource ufs, Forest forest, RowIssueCache rowIssueCache, LongSet stories, LongSet epics) throws StructureException {
    if (!mySyncEpics)
      return myChanges;

    SyncLogger.get().debug("epics:", epics, "stories:", stories);
    mergeDuplicates(ufs, forest, rowIssueCache, stories);

    SyncChangeListener listener = new Listener(rowIssueCache);
    SyncLogger.get().setPrefix("[syncEpicsIn][moveOrphanedChildrenRows]");

    // Also inserts each changed story that its epic row does not yet hold, before OrphansResolver
    // runs.
    OrphanMoves orphanMoves = moveOrphanedChildrenRows(ufs, rowIssueCache, stories, listener);

    SyncLogger.get().setPrefix("[syncEpicsIn][moveOrphans]");
    forest = ufs.getLatest().getForest();
    boolean needMerge = new OrphansResolver(myRowManager, ufs, forest, rowIssueCache, orphanMoves, listener).moveOrphans();
    if (needMerge) {
      forest = ufs.getLatest().getForest();
      mergeDuplicates(ufs, forest, rowIssueCache, stories);
    }
    return myChanges;
  }

  /**
   * Returns the planned moves without applying them; only the missing-story insertions are written
   * to ufs here.
   */
  private OrphanMoves moveOrphanedChildrenRows(ForestSource ufs, final RowIssueCache rowIssueCache, final LongSet changedStories, final SyncChangeListener listener) throws StructureException {
    Forest forest = ufs.getLatest().getForest();

    final IndexedForest fi = new IndexedForest(forest);
    final SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;
    final OrphanMoves orphanMoves = new OrphanMoves();
    // Maps an epic row to the changed stories it should hold but has not been seen holding yet;
    // rows seen in place are removed during the visit.
    final SetMultimap<Long, Long> missingStories = HashMultimap.create();
    final WritableLongSet checkedEpicRows = new LongOpenHashSet();
    // Maps an epic row to the last story row found already in place under it, so missing stories
    // are added after it.
    final Map<Long, Long> insertAfter = Maps.newHashMap();

    AgileSyncUtils.visitForest(fi, rowIssueCache, myEpicsInScope, myStoriesInScope, new AgileForestVisitor() {
      // Subtree ranges (start index to last descendant index) of the planned move and bubble that
      // enclose the current position; ZERO_RANGE means none.
      IntRange curMoveRange = AgileSyncUtils.ZERO_RANGE;
      IntRange curBubbleRange = AgileSyncUtils.ZERO_RANGE;

      LongListHashIndex index = new LongListHashIndex(forest.getRows());
      IndexedForest indexedForest = new IndexedForest(forest);
      // Each planned move or bubble, keyed by the moved subtree's index range, so later rows can
      // tell whether they travel along with it.
      NavigableMap<IntRange, Long> moves = Maps.newTreeMap(AgileSyncUtils.RANGE_COMPARATOR);
      NavigableMap<IntRange, Long> bubbles = Maps.newTreeMap(AgileSyncUtils.RANGE_COMPARATOR);

      private Map<Long, Long> bubbleCache = Maps.newHashMap();
      private Map<Long, Boolean> hasEpicAncestorWithinBubbleCache = Maps.newHashMap();

      @Override
      public void onEpic(long epic, AgileVisitorContext context) {
        initMissingsForEpic(epic, context.row);
      }

      private void initMissingsForEpic(long epic, long epicRow) {
        // include returns false when the row was already recorded, so an epic row's stories are
        // loaded only once even if it is reached again as a destination.
        if (!checkedEpicRows.include(epicRow)) {
          return;
        }
        List<Long> epicStories = myEpicAccessor.getStories(epic, changedStories).toList();
        missingStories.putAll(epicRow, epicStories);
      }

      @Override
      public void onStory(int position, AgileVisitorContext context) {
        long story = context.issueId;
        long row = context.row;
        long deta = context.getDetaIssue();
        long detaRow = context.getDetaRow();

        // Ranges are subtrees, so two ranges holding the same position are nested. If the bubble
        // ends after the move, the move is the inner one and wins: with a move over 5..7 and a
        // bubble over 3..9, position 6 is inMove. A bubble inside a move wins the other way.
        curMoveRange = AgileSyncUtils.narrowRange(context.index, moves.navigableKeySet());

        boolean inMove = curMoveRange.containsInteger(position) &&
          (!curBubbleRange.containsInteger(position) || curBubbleRange.getMaximumInteger() > curMoveRange.getMaximumInteger());
        boolean inBubble = !inMove && curBubbleRange.containsInteger(position);

        // Unchanged stories are never moved themselves, but those carried inside a moved or
        // bubbled subtree are reported as possible escapees.
        if (!changedStories.contains(story)) {
          if (inMove || inBubble) {
            myChanges.possibleEscapees.add(story);
          }
          return;
        }

        long epic = AgileSyncUtils.epicOf(story, myEpicAccessor, myEpicsInScope);

        // The story already sits under its own epic and nothing is carrying it away, so it is in
        // place. A story with no epic is in place only where there is no epic ancestor, in which
        // case there is nothing to record.
        if (deta == epic && !inMove && !inBubble) {
          if (debugLog != null) debugLog.debug("row", row, "@" + position, "for", debugLog.issue(story), "is not orphaned");
          if (deta != 0) {
            missingStories.remove(detaRow, story);
            insertAfter.put(detaRow, row);
          }
          return;
        }

        long[] destinationRows = myPossibleParentRowsFinder.find(position, epic, story, context.size, context.range.getMaximumInteger() + 1,
          rowIssueCache, fi);
        // The finder's first slot is preferred; the second is used only when the first is not
        // positive.
        long destinationEpicRow = destinationRows[0] > 0 ? destinationRows[0] : destinationRows[1];

        if (destinationEpicRow != 0) {
          // found epic in destination grouping
          initMissingsForEpic(epic, destinationEpicRow);
          missingStories.remove(destinationEpicRow, story);
          // No move is needed when the story's direct parent is already that epic row.
          if (destinationEpicRow != context.parentRow) {
            int destIndex = index.indexOf(destinationEpicRow);
            IntRange destinationRange = new IntRange(destIndex, fi.subtreeEnd(destIndex) - 1);

            // If the story is inside the destination's own subtree, it is moved to the nearest
            // ancestor that fits rather than straight to the epic row, so it keeps as much of its
            // grouping as possible.
            long effectiveDestination = destinationRange.containsInteger(position) ?
              findDeepestPossibleDestination(destinationEpicRow, context, epic) :
              destinationEpicRow;

            int effectiveDestIndex = index.indexOf(effectiveDestination);

            // When an enclosing subtree is already moving to the same row, this story travels with
            // it and no separate move is recorded.
            if (inMove && effectiveDestination == moves.get(curMoveRange)) {
              if (debugLog != null) debugLog.debug("found move passenger:", debugLog.row(row), "->",
                debugLog.row(effectiveDestination), ", epic:", debugLog.row(destinationEpicRow));
            } else {
              orphanMoves.addToX(effectiveDestination, story, row);
              orphanMoves.y.put(row, effectiveDestination, 0L);
              // Becomes the enclosing move for the rest of this subtree, so its descendants are
              // checked against it.
              curMoveRange = context.range;
              moves.put(context.range, effectiveDestination);
              if (debugLog != null) {
                debugLog.debug("found move:", debugLog.row(row), "->", debugLog.row(effectiveDestination), ", epic:", debugLog.row(destinationEpicRow));
                if (context.range.containsInteger(effectiveDestIndex)) {
                  debugLog.debug("found move into own subtree", debugLog.row(row));
                }
              }
            }
          }
        }

        // no destination epic row found: bubble the story up, unless it already travels inside a bubble without an epic ancestor
        if (destinationEpicRow == 0 && (!inBubble || hasEpicAncestorWithinBubble(context))) {
          long bubbleTo = findBubbleTo(context);

          // When the bubble target is the current parent, the row already sits there and no bubble
          // is recorded.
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
      }

      // Walks up from the story's parent while the ancestor lies below the destination. It returns
      // the first ancestor that is in no planned move or bubble, whose closest epic is the story's
      // epic, and which does not show the story itself. Otherwise it returns the destination row.
      private long findDeepestPossibleDestination(long rowMoveTo, AgileVisitorContext context, long epic) {
        int parentIdx = context.index;
        int indexMoveTo = index.indexOf(rowMoveTo);

        while ((parentIdx = indexedForest.parent(parentIdx)) > indexMoveTo) {
          long parentRow = fi.row(parentIdx);
          if (willKeepThePlace(parentIdx) && satisfyEpic(context, parentIdx, epic) && rowIssueCache.getIssueId(parentRow) != context.issueId) {
            return parentRow;
          }
        }

        return rowMoveTo;
      }

      // Cached per parent row, since all children of a parent share the same ancestors.
      private boolean hasEpicAncestorWithinBubble(AgileVisitorContext context) {
        Boolean cachedResult = hasEpicAncestorWithinBubbleCache.get(context.parentRow);
        if (cachedResult != null) {
          return cachedResult;
        }
        int parentIdx = context.index;
        int bubbleRoot = curBubbleRange.getMinimumInteger();

        boolean result = false;
        // Scans ancestors strictly below the current bubble's root row; the root itself is not
        // checked.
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

      // True only when no recorded move or bubble range contains the index, i.e. the row stays
      // where it is.
      private boolean willKeepThePlace(int parent) {
        return CollectionUtils.isEmpty(AgileSyncUtils.containing(parent, moves.navigableKeySet())) &&
          CollectionUtils.isEmpty(AgileSyncUtils.containing(parent, bubbles.navigableKeySet()));
      }

      @Override
      public void onLevelUp(AgileVisitorContext context, int depth, int lastDepth, LongArray closedParentRows) {
        // A bubble can only end when the walk leaves a subtree, so its range is narrowed only on
        // level changes.
        curBubbleRange = AgileSyncUtils.narrowRange(context.index, bubbles.navigableKeySet());
      }

      // Cached per parent row, because siblings get the same target.
      private long findBubbleTo(AgileVisitorContext context) {
        Long cachedBubble = bubbleCache.get(context.parentRow);
        if (cachedBubble != null)
          return cachedBubble;

        int ind = -1;
        // Advances through parentRows while the matching epicPath entry is not positive and the
        // row lies in no planned move. The target is the last row reached; 0 (the forest root)
        // when even the first entry fails.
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
        if (ind > -1) {
          bubbleTo = context.parentRows.get(ind);
        } else {
          bubbleTo = 0;
        }
        bubbleCache.put(context.parentRow, bubbleTo);
        return bubbleTo;
      }

    });


    if (debugLog != null) debugLog.debug("orphanMoves:", orphanMoves.x.isEmpty() ? "<empty>" : "\n" + orphanMoves);

    // add missing stories
    fillMissings(ufs, missingStories, insertAfter, changedStories, rowIssueCache, listener);

    return orphanMoves;
  }

  private boolean satisfyEpic(AgileVisitorContext context, int parent, long epic) {
    AgileCommonUtil.Deta deta = context.detaByIndex(parent);
    // False when no closest epic exists for that index.
    return deta != null && deta.issue == epic;
  }

  private void fillMissings(ForestSource ufs, SetMultimap<Long, Long> missingStories, Map<Long, Long> insertAfter, LongSet changedStories, RowIssueCache rowIssueCache,
    SyncChangeListener listener) throws StructureException
  {
    SyncLogger.get().setPrefix("[syncEpicsIn][fillMissing]");
    ItemForestBuffer addedForest = new ItemForestBuffer(myItemResolver);
    // Each key is an epic row; stories are added in the epic's own order, after the last story
    // already in place under it. nnl supplies the position when no such story was seen.
    for (Long parentRow : missingStories.keySet()) {
      Set<Long> stories = missingStories.get(parentRow);
      List<Long> missingOrdered = getStoriesInOrder(parentRow, changedStories, rowIssueCache);
      // getStoriesInOrder returns a fresh list, so retainAll does not alter the cache.
      missingOrdered.retainAll(stories);
      long after = StructureUtil.nnl(insertAfter.get(parentRow));
      LongList issuesToAdd = LongArray.create(missingOrdered);
      SyncUtil.insert(ufs, addedForest, issuesToAdd, parentRow, after);
      listener.onInsert(parentRow, issuesToAdd);
    }
  }

  private List<Long> getStoriesInOrder(Long parentRow, LongSet stories, RowIssueCache rowIssueCache) {
    long issueId = rowIssueCache.getIssueId(parentRow);
    List<Long> epicStories = Lists.newArrayList();
    // A row with no issue has no epic stories to order.
    if (issueId == 0) {
      return epicStories;
    }
    if (!myStoriesInOrder.containsKey(issueId)) {
      myStoriesInOrder.putAll(issueId, myEpicAccessor.getStories(issueId, stories).toList());
    }
    epicStories.addAll(myStoriesInOrder.get(issueId));
    return epicStories;
  }

  private void mergeDuplicates(final ForestSource ufs, final Forest forest, final RowIssueCache rowIssueCache, final LongSet storiesInScope) throws StructureException {
    SyncLogger.get().setPrefix("[syncEpicsIn][mergeDuplicates]");
    // One map reused for every sibling list; it is cleared per list, so duplicates are merged only
    // among siblings and never across parents.
    final LongLongOpenHashMap alreadyFoundIssues = new LongLongOpenHashMap();

    // Roots are handled first with parent 0, because the scanner below only visits the children of
    // real rows.
    mergeDuplicates(alreadyFoundIssues, 0, forest.getRoots(), ufs, rowIssueCache, storiesInScope);
    forest.scanDownwards(new ForestScanner() {
      @Override
      public void acceptRow(@NotNull ForestScanControl control, long parentRow) {
        try {
          mergeDuplicates(alreadyFoundIssues, parentRow, forest.getChildrenAtIndex(control.getIndex()), ufs, rowIssueCache, storiesInScope);
        } catch (StructureException e) {
          // ForestScanner callbacks cannot throw the checked StructureException, so it is wrapped.
          throw new StructureRuntimeException(e);
        }
      }
    });
  }

  private void mergeDuplicates(LongLongOpenHashMap alreadyFoundIssues, long parentRow, LongArray children, ForestSource ufs,
    RowIssueCache rowIssueCache, LongSet storiesInScope) throws StructureException
  {
    alreadyFoundIssues.clear();
    for (LongIterator childRowIterator : children) {
      long childRow = childRowIterator.value();
      long issueId = rowIssueCache.getIssueId(childRow);
      if (issueId != 0 && (myEpicsInScope.contains(issueId) || storiesInScope.contains(issueId))) {
        // An absent key reads as 0 from this HPPC map, so foundRow > 0 means an earlier sibling
        // showed the same issue.
        Long foundRow = alreadyFoundIssues.get(issueId);
        if (foundRow > 0) {
          // The later duplicate row is merged into the first one seen, and its issue and parent
          // are reported as changed.
          SyncUtil.merge(ufs, myRowManager, childRow, foundRow);
          updateParentsOnMove(parentRow, issueId, rowIssueCache);
        } else {
          alreadyFoundIssues.put(issueId, childRow);
        }
      }
    }
  }

  /**
   * Records the issue and its parent. A root parent (0) or a parent without an issue can only be
   * reported by row; otherwise the parent's issue is reported.
   */
  private void updateParentsOnMove(long parentRow, long issue, RowIssueCache rowIssueCache) {
    myChanges.changedParentIssues.add(issue);
    if (parentRow == 0)  //if parent is root then it has no issue id
      myChanges.changedParentRows.add(parentRow);
    else {
      long parentIssue = rowIssueCache.getIssueId(parentRow);
      if(parentIssue == 0)
        myChanges.changedParentRows.add(parentRow);
      else
        myChanges.changedParentIssues.add(parentIssue);
    }
  }

  /**
   * Results handed back by sync: parents identified by row or by issue whose children changed, and
   * unchanged stories that may have moved with another subtree.
   */
  static class Changes {
    WritableLongSet changedParentRows = new LongOpenHashSet();
    WritableLongSet changedParentIssues = new LongOpenHashSet();
    WritableLongSet possibleEscapees = new LongOpenHashSet();
  }

  /**
   * Feeds inserts and moves made by fillMissings and OrphansResolver into the shared Changes
   * object.
   */
  private class Listener implements SyncChangeListener {

    private final RowIssueCache myRowIssueCache;

    private Listener(RowIssueCache rowIssueCache) {
      myRowIssueCache = rowIssueCache;
    }

    @Override
    public void onInsert(long parentRow, LongIterable addedIssues) {
      // Inserted issues are recorded among changed parent issues, together with their parent row.
      myChanges.changedParentIssues.addAll(addedIssues);
      myChanges.changedParentRows.add(parentRow);
    }

    @Override
    public void onMove(long parentRow, long issueId) {
      updateParentsOnMove(parentRow, issueId, myRowIssueCache);
    }
  }
}
