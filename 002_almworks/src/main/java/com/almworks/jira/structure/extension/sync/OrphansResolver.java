/*
 * Applies planned orphan moves across a forest, visiting parents bottom-up and then the roots as
 * children of row 0. Under each parent, an orphan whose preferred target is that parent and whose
 * item already appears among its children is merged into that child. All orphans still listed for
 * the parent are then moved after its last child that has not been moved, and repeats of one item
 * are merged into the first one moved. myMergedRows redirects parents and merge targets that were
 * merged away earlier. The return value says whether any move into an own subtree needed a merge.
 */
package com.almworks.jira.structure.extension.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.sync.util.HierarchyHelper;
import com.almworks.jira.structure.api.sync.util.SyncChangeListener;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.structure.commons.util.RowIssueCache;
import com.carrotsearch.hppc.LongLongOpenHashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrphansResolver {
  private static final Logger log = LoggerFactory.getLogger(OrphansResolver.class);

  private final RowManager myRowManager;
  private final ForestSource myUfs;
  private final Forest myForest;
  private final RowIssueCache myRowIssueCache;
  private final OrphanMoves myOrphanMoves;
  private final SyncChangeListener myListener;
  /**
   * Passed to SyncUtil.merge and consulted by merge and move to redirect a target that has an
   * entry.
   */
  private final LongLongHppcOpenHashMap myMergedRows;
  private final SyncLogger myLog;

  /**
   * ORed with each SyncUtil.resolveMoveIntoOwnSubtree result and returned by moveOrphans.
   */
  private boolean myNeedMerge;

  public OrphansResolver(RowManager rowManager, ForestSource ufs, Forest forest, RowIssueCache rowIssueCache,
      OrphanMoves orphanMoves)
  {
    this(rowManager, ufs, forest, rowIssueCache, orphanMoves, SyncUtil.DUMMY_LISTENER);
  }

  public OrphansResolver(RowManager rowManager, ForestSource ufs, Forest forest, RowIssueCache rowIssueCache,
      OrphanMoves orphanMoves, SyncChangeListener listener)
  {
    myRowManager = rowManager;
    myUfs = ufs;
    myForest = forest;
    myRowIssueCache = rowIssueCache;
    myOrphanMoves = orphanMoves;
    myListener = listener;
    myMergedRows = new LongLongHppcOpenHashMap();
    myLog = log.isDebugEnabled() ? SyncLogger.get() : null;
  }

  /**
   * The visitor cannot throw checked exceptions, so a StructureException is wrapped in
   * StructureRuntimeException. The roots are processed last, with 0 as their parent.
   */
  public boolean moveOrphans() {
    final LongOpenHashSet movedRows = new LongOpenHashSet();
    final LongListHashIndex index = new LongListHashIndex(myForest.getRows());
    final HierarchyHelper hh = new HierarchyHelper(index, new IndexedForest(myForest));

    myForest.visitParentChildrenUpwards(new ForestParentChildrenVisitor() {
      @Override
      public boolean visit(@NotNull Forest forest, long rx, @NotNull LongList children) {
        try {
          mergeAndMoveUnder(rx, children, movedRows, hh);
        } catch (StructureException e) {
          throw new StructureRuntimeException(e);
        }
        return true;
      }
    });

    try {
      mergeAndMoveUnder(0, myForest.getRoots(), movedRows, hh);
    } catch (StructureException e) {
      throw new StructureRuntimeException(e);
    }

    return myNeedMerge;
  }

  private void mergeAndMoveUnder(long row, LongList children, LongOpenHashSet movedRows, HierarchyHelper hh)
      throws StructureException
  {
    // A parent with no planned orphans is skipped; its children are not scanned.
    LongObjMap<LongArray> rxOrphans = myOrphanMoves.x.get(row);
    if (rxOrphans == null)
      return;

    for (LongIterator ryi : children) {
      long ry = ryi.value();
      long y = myRowIssueCache.getIssueId(ry);
      LongArray ryOrphans = rxOrphans.get(y);
      if (ryOrphans == null)
        continue;

      for (WritableLongListIterator ryOrphanIt : ryOrphans.write()) {
        long ryOrphan = ryOrphanIt.value();
        if (row == myOrphanMoves.y.get(ryOrphan, 0)) {
          // this row is the orphan's primary target and already has a child with the same issue: merge into it
          resolveMoveIntoOwnSubtree(row, ryOrphan, hh);
          merge(ryOrphan, ry);
          myListener.onMove(row, y);
          hh.recordMove(ryOrphan, row);
          // The merged orphan is marked, not the parent, so getLastChild skips it as an anchor.
          movedRows.add(ryOrphan);
          ryOrphanIt.remove();
          // Removes the orphan from its alternative parent's list so that it is not placed a
          // second time.
          long rxOther = myOrphanMoves.y.get(ryOrphan, 1);
          if (rxOther != 0L) {
            LongObjHppcOpenHashMap<LongArray> xOthers = myOrphanMoves.x.get(rxOther);
            xOthers.get(y).remove(ryOrphan);
          }
          myOrphanMoves.y.remove(ryOrphan);
        }
      }
    }

    // The anchor skips merged orphans, so the remaining orphans land after the last child that is
    // still in place.
    long lastChild = getLastChild(children, movedRows);
    moveUnder(row, lastChild, rxOrphans, movedRows, hh);
  }

  /**
   * Returns 0 when every child was moved or the list is empty.
   */
  private long getLastChild(LongList ryChildren, LongOpenHashSet movedRows) {
    for (int i = ryChildren.size() - 1; i >= 0; i--) {
      long row = ryChildren.get(i);
      if (!movedRows.contains(row))
        return row;
    }
    return 0;
  }

  private void moveUnder(long moveTo, long rowAfter, @NotNull LongObjMap<LongArray> rxOrphans,
      LongOpenHashSet movedRows, HierarchyHelper hh) throws StructureException
  {
    // Item id to the first orphan moved here in this call; hppc's get returns 0 for an absent key.
    // With orphans 11 and 12 both for item 500, 11 is moved and 12 is merged into 11.
    LongLongOpenHashMap moved = new LongLongOpenHashMap();
    for (LongObjIterator<LongArray> it : rxOrphans) {
      for (LongIterator ryi : it.right()) {
        long ryOrphan = ryi.value();
        long y = myRowIssueCache.getIssueId(ryOrphan);
        long alreadyMovedRow = moved.get(y);
        // Added even when the orphan is merged rather than moved, so it is not taken as an anchor.
        movedRows.add(ryOrphan);

        resolveMoveIntoOwnSubtree(moveTo, ryOrphan, hh);
        hh.recordMove(ryOrphan, moveTo);

        if (alreadyMovedRow == 0) {
          move(ryOrphan, moveTo, rowAfter);
          moved.put(y, ryOrphan);
        } else
          merge(ryOrphan, alreadyMovedRow);
        myListener.onMove(moveTo, y);
      }
    }
  }

  private void resolveMoveIntoOwnSubtree(long moveTo, long ryOrphan, HierarchyHelper hh) throws StructureException {
    myNeedMerge |= SyncUtil.resolveMoveIntoOwnSubtree(moveTo, ryOrphan, hh, myUfs, myLog);
  }

  /**
   * Follows only one level of redirection in myMergedRows before merging.
   */
  private boolean merge(long row, long targetRow) throws StructureException {
    if (myMergedRows.containsKey(targetRow))
      targetRow = myMergedRows.lget();

    return SyncUtil.merge(myUfs, myRowManager, row, targetRow, true, true, myMergedRows);
  }

  private void move(long row, long moveTo, long rowAfter) throws StructureException {
    if (myMergedRows.containsKey(moveTo))
      moveTo = myMergedRows.lget();

    SyncUtil.move(myUfs, new LongList.Single(row), moveTo, rowAfter, null);
  }
}
