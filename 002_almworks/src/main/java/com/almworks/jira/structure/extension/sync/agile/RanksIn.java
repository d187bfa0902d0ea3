/*
 * Moves forest rows so that siblings follow the order given by the agile position map from
 * AgileIssuesProvider. sync gathers per-parent moves from addRearrangeMoves, then applies them one
 * by one through SyncUtil.move on the forest source, and returns the parent rows it touched. The
 * whole pass does nothing and returns an empty set when no rank field was given, when the forest
 * is null or empty, or when the agile map holds fewer than two issues.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenVisitor;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.extension.sync.SyncUtil;
import com.almworks.jira.structure.extension.sync.agile.AgileSyncUtils.Move;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync ranks from GH to forest.
 */
class RanksIn {
  public static final Logger log = LoggerFactory.getLogger(RanksIn.class);
  private final AgileIssuesProvider myAgileIssuesProvider;
  @Nullable
  private final CustomField myRankField;
  private final SyncLogger myLog = SyncLogger.get();

  public RanksIn(@Nullable CustomField rankField, AgileIssuesProvider agileIssuesProvider) {
    myAgileIssuesProvider = agileIssuesProvider;
    myRankField = rankField;
  }

  /**
   * parentsToCheck limits the scan to those parent rows, with 0 meaning the roots; null means the
   * whole forest, but only when changed is true. With null and changed false no moves are made and
   * an empty set is returned.
   */
  public LongSet sync(final ForestSource ufs, LongSet parentsToCheck, final RowIssueCache rowIssueCache, boolean changed) throws StructureException {
    if (myRankField == null)
      return LongSet.EMPTY;

    SyncLogger.get().setPrefix("[syncRanksIn]");
    if (log.isDebugEnabled()) {
      if (changed)
        SyncLogger.get().debug("parentsToCheck: " + (parentsToCheck != null ? parentsToCheck : "all forest"));
      else
        SyncLogger.get().debug("nothing to check: unchanged");
    }

    final Forest forest = ufs.getLatest().getForest();
    if (forest == null || forest.isEmpty())
      return LongSet.EMPTY;

    final LongListHashIndex ghPositionMap = myAgileIssuesProvider.getAgilePositionMap();
    // With fewer than two ranked issues no relative order exists, so nothing can need rearranging.
    if (ghPositionMap.size() < 2)
      return LongSet.EMPTY;

    // LinkedHashMultimap keeps insertion order, so moves are applied parent by parent in the order
    // they were generated, and within a parent in the order rearrangeSameLevelIssues returned
    // them.
    final Multimap<Long, Move> moves = LinkedHashMultimap.create();
    if (parentsToCheck == null) {
      if (changed) {
        forest.visitParentChildrenUpwards(new ForestParentChildrenVisitor() {
          @Override
          public boolean visit(@NotNull Forest forest, long parent, @NotNull LongList children) {
            addRearrangeMoves(parent, children, ghPositionMap, moves, rowIssueCache);
            return true;
          }
        });
        // The visitor reports only real parent rows, so the roots are handled separately under
        // parent 0.
        addRearrangeMoves(0, forest.getRoots(), ghPositionMap, moves, rowIssueCache);
      }
    } else {
      for (LongIterator it : parentsToCheck) {
        long parent = it.value();
        LongList rows = parent == 0 ? forest.getRoots() : forest.getChildren(parent);
        addRearrangeMoves(parent, rows, ghPositionMap, moves, rowIssueCache);
      }
    }

    LongOpenHashSet changedParentRows = new LongOpenHashSet();
    for(Map.Entry<Long, Move> e: moves.entries()) {
      Long under = e.getKey();
      Move move = e.getValue();
      long row = move.getRowOrIssue();
      if (log.isDebugEnabled()) {
        myLog.debug("move", myLog.row(row), "->", myLog.row(under), "|", myLog.row(move.getAfter()));
      }
      // Each move is applied at once, so later moves under the same parent act on the forest as
      // already changed by earlier ones.
      SyncUtil.move(ufs, new LongList.Single(row), under, move.getAfter(), null);
      changedParentRows.add(under);
    }

    return changedParentRows;
  }

  /**
   * Null or empty child lists add nothing. Only a non-empty move list is stored, so each key in
   * target is a parent that really needs changes.
   */
  private static void addRearrangeMoves(long parentRow, LongList children, LongListHashIndex ghPositionMap, Multimap<Long, Move> target, RowIssueCache rowIssueCache) {
    if (children == null || children.isEmpty())
      return;

    LongList issues = AgileSyncUtils.findIssues(children, rowIssueCache);
    List<Move> m = AgileSyncUtils.rearrangeSameLevelIssues(children, issues, ghPositionMap);
    if (!m.isEmpty())
      target.putAll(parentRow, m);
  }
}
