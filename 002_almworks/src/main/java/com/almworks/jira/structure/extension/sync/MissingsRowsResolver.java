/*
 * Places items that are still missing under each parent row, preferring to move an existing orphan
 * row of the same item over inserting a new one. For each parent in the missings map it walks the
 * (item, after) pairs in order. An orphan recorded in OrphanMoves for that parent and item is
 * moved in and then removed from both OrphanMoves maps. Other items are grouped into runs that
 * share one anchor row, and each run is inserted in a single SyncUtil.insert call. A
 * HierarchyHelper built once from the latest forest is told about every move, so later checks for
 * moves into a row's own subtree see the updated hierarchy.
 */
package com.almworks.jira.structure.extension.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.sync.util.HierarchyHelper;
import com.almworks.jira.structure.api.sync.util.SyncChangeListener;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.extension.sync.agile.AgileSyncUtils;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MissingsRowsResolver {
  private static final Logger log = LoggerFactory.getLogger(MissingsRowsResolver.class);

  private final ItemResolver myItemResolver;
  private final ForestSource myUfs;
  private final LongObjMap<LongParallelList> myMissings;
  private final OrphanMoves myOrphanMoves;
  private final SyncChangeListener myListener;

  public MissingsRowsResolver(ItemResolver itemResolver, @NotNull ForestSource ufs,
      @NotNull LongObjMap<LongParallelList> missings, @NotNull OrphanMoves orphanMoves)
  {
    this(itemResolver, ufs, missings, orphanMoves, SyncUtil.DUMMY_LISTENER);
  }

  public MissingsRowsResolver(ItemResolver itemResolver, @NotNull ForestSource ufs,
      @NotNull LongObjMap<LongParallelList> missings, @NotNull OrphanMoves orphanMoves,
      @NotNull SyncChangeListener listener)
  {
    myItemResolver = itemResolver;
    myUfs = ufs;
    myMissings = missings;
    myOrphanMoves = orphanMoves;
    myListener = listener;
  }

  /**
   * For every parent row with missing children, either moves a matching orphan row under it
   * or inserts the missing items there.
   *
   * @throws com.almworks.jira.structure.api.error.StructureException
   */
  public void fillMissing() throws StructureException {
    // Holds one pair read from the missing list: [0] is the item id y, [1] is the row it should
    // follow.
    final long[] buffer = new long[2];
    // An array, so that SyncUtil.move can report failure through it; it is reset to true before
    // each attempt.
    final boolean[] success = new boolean[] {true};
    // One-element list reused for every orphan move; slot 0 is overwritten with the row to move.
    final LongArray moving = LongArray.create(new long[] {0});

    // Shared by every insert across all parents.
    final ItemForestBuffer addedForest = new ItemForestBuffer(myItemResolver);

    SyncLogger debugLog = log.isDebugEnabled() ? SyncLogger.get() : null;

    final Forest forest = myUfs.getLatest().getForest();
    final LongListHashIndex index = new LongListHashIndex(forest.getRows());
    // Built from a single snapshot of the forest; recordMove calls keep it in step with the moves
    // made below.
    final HierarchyHelper hh = new HierarchyHelper(index, new IndexedForest(forest));

    for (Iterator<LongObjIterator<LongParallelList>> iterator = myMissings.iterator(); iterator.hasNext();) {
      final LongObjIterator<LongParallelList> missingIt = iterator.next();
      final long rx = missingIt.left();
      final LongParallelList missing = missingIt.right();
      // Item id to orphan rows that have rx as a candidate target; null when rx has none.
      final LongObjHppcOpenHashMap<LongArray> rxOrphans = myOrphanMoves.x.get(rx);

      // The current run is items [lastAfterStart, i) that share anchor lastAfter. The -1 start
      // forces a flush at i=0, which inserts an empty range. For (A,5),(B,5),(C,7): i=0 starts run
      // 5 at 0; i=2 inserts [A,B] after 5; the final flush inserts [C] after 7.
      long lastAfter = -1;
      int lastAfterStart = 0;

      int nMissings = missing.size();

      missingLoop: for (int i = 0; i < nMissings; i++) {
        missing.get(i, buffer);
        final long y = buffer[0];
        final long after = buffer[1];

        if (rxOrphans != null && rxOrphans.containsKey(y)) {
          final LongArray rys = rxOrphans.lget();

          // Iterates through write() so that the placed orphan can be removed from this list in
          // place.
          for (WritableLongListIterator ryi : rys.write()) {
            final long ry = ryi.value();

            // Slot 0 of y is the orphan's preferred parent. If that is another parent that still
            // lacks y, the orphan is left for it.
            final long rxBest = myOrphanMoves.y.get(ry, 0);
            if (rx != rxBest && AgileSyncUtils.isMissing(myMissings, rxBest, y))
              continue;

            // Handles the case where rx lies inside ry's subtree before the move is attempted.
            SyncUtil.resolveMoveIntoOwnSubtree(rx, ry, hh, myUfs, debugLog);

            moving.set(0, ry);
            success[0] = true;
            final long newAfter = SyncUtil.move(myUfs, moving, rx, after, true, success);
            if (success[0]) {
              ryi.remove();
              // Drops the orphan from the other candidate parent's list as well: the preferred
              // parent if rx was the fallback, otherwise the slot-1 parent. 0 means there is none.
              final long rxOther = rx != rxBest? rxBest : myOrphanMoves.y.get(ry, 1);
              if (rxOther != 0) {
                final LongObjHppcOpenHashMap<LongArray> xOthers = myOrphanMoves.x.get(rxOther);
                xOthers.get(y).remove(ry);
              }
              myOrphanMoves.y.remove(ry);
              myListener.onMove(rx, y);
              hh.recordMove(ry, rx);
              // Flushes items collected before i with their own anchor before the run restarts
              // after i.
              fillMissing(addedForest, rx, missing, lastAfter, lastAfterStart, i);

              // Later items that were to follow the same anchor now follow the anchor returned by
              // the move. With (A,5),(B,5), if A is placed by a move returning 9, B's anchor
              // becomes 9.
              for (int j = i + 1; j < nMissings && missing.get(j, 1) == after; j++)
                missing.set(j, 1, newAfter);

              lastAfter = newAfter;
              lastAfterStart = i + 1;
              continue missingLoop;
            }
          }
        }

        // The anchor changes here, so the previous run is inserted first.
        if (after != lastAfter) {
          fillMissing(addedForest, rx, missing, lastAfter, lastAfterStart, i);
          lastAfter = after;
          lastAfterStart = i;
        }
      }

      // Inserts the run that is still pending at the end of this parent's list.
      fillMissing(addedForest, rx, missing, lastAfter, lastAfterStart, missing.size());
    }

    if (debugLog != null)
      debugLog.debug("orphanMoves:", myOrphanMoves.x.isEmpty() ? "<empty>" : "\n" + myOrphanMoves);
  }

  /**
   * Inserts items [lastAfterStart, i) under parentRow after lastAfter, and notifies the listener
   * even when the range is empty.
   */
  private void fillMissing(ItemForestBuffer addedForest, long parentRow, LongParallelList missing, long lastAfter,
      int lastAfterStart, int i) throws StructureException
  {
    LongList issuesToAdd = missing.createListAccessor(0).subList(lastAfterStart, i);
    SyncUtil.insert(myUfs, addedForest, issuesToAdd, parentRow, lastAfter);
    myListener.onInsert(parentRow, issuesToAdd);
  }

  public static String debugMissings(LongObjMap<LongParallelList> missings) {
    StringBuilder sb = new StringBuilder();
    // The first separator is empty and every later one is a newline, so each parent starts a new
    // line without a leading break.
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle("\n"));
    long[] buffer = new long[2];
    for (LongObjIterator<LongParallelList> missing : missings) {
      sb.append(sep.next()).append(missing.left()).append(": ");
      for (LongParallelList.Iterator it = missing.right().iterator(0); it.hasNext(); ) {
        it.next(buffer);
        sb.append("(y: ").append(buffer[0]).append(", after: ").append(buffer[1]).append(")");
      }
    }
    return sb.toString();
  }
}
