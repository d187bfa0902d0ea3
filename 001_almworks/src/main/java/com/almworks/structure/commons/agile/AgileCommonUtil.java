/*
 * Walks an indexed forest in row order and reports epics, stories and each step down or up the
 * tree to a visitor. visitForest keeps an AgileVisitorContext with stacks of ancestor issues, rows
 * and epic markers, one entry per open level. It also records a Deta for each epic row that has a
 * child, keyed by that epic's subtree range. RANGE_COMPARATOR orders those ranges so that
 * narrowRange finds the innermost one holding a row index.
 */
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.structure.commons.util.ClosedIntRange;
import com.almworks.structure.commons.util.RowIssueCache;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Iterables;

import java.util.Comparator;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;

public class AgileCommonUtil {
  /**
   * Sentinel returned by narrowRange when no range contains the index. No subtree range starts at
   * -1.
   */
  public static final ClosedIntRange ZERO_RANGE = new ClosedIntRange(-1, -1);
  /**
   * Orders by max ascending, then min descending. So [3,5] sorts before [1,5], and [2,4] before
   * [1,5]; among nested subtree ranges the inner one comes first.
   */
  public static final Comparator<ClosedIntRange> RANGE_COMPARATOR = (r1, r2) -> {
    // nesting ranges is ok - an inner range sorts before the range that contains it
    int maxCompare = Integer.compare(r1.getMax(), r2.getMax());
    if (maxCompare != 0) return maxCompare;
    return Integer.compare(r2.getMin(), r1.getMin());
  };

  public static class Deta {
    public long issue; // deta issue id
    public long row; // deta row id

    public Deta(long issue, long row) {
      this.row = row;
      this.issue = issue;
    }

    public static Deta zero() {
      return new Deta(0, 0);
    }
  }

  public static void visitForest(IndexedForest forest, RowIssueCache rowIssueCache, LongSet epics, LongSet stories, AgileForestVisitor visitor) {
    AgileVisitorContext context = new AgileVisitorContext();
    context.size = forest.size();
    context.range = new ClosedIntRange(0, context.size - 1);
    int count = context.size;
    for (int i = 0; i < count; i++) {
      long rowId = forest.row(i);
      long issueId = rowIssueCache.getIssueId(rowId);
      // check if level is different from parent
      int depth = forest.depth(i);
      // The stacks hold one entry per level above the previous row, so their size is that row's
      // depth.
      int lastDepth = context.parents.size();
      context.index = i;

      ClosedIntRange prevRange = context.range;
      context.range = new ClosedIntRange(i, forest.subtreeEnd(i) - 1);

      // on every level down need to put next context.parent level is the one that we just put down
      if (depth > lastDepth) {
        // The previous row becomes the parent. Its issue, row and epic marker are pushed before
        // the visitor is told.
        context.parentRow = context.row;
        context.parents.add(context.issueId);
        context.parentRows.add(context.row);
        context.epicPath.add(context.prevEpic);

        // Only an epic parent gets a Deta, keyed by prevRange, which is the parent's subtree. It
        // holds the epic's issue and row and stays current until a level up re-resolves it.
        if (context.prevEpic != 0) {
          // deta processing
          context.deta = new Deta(context.prevEpic, context.row);
          context.detas.put(prevRange, context.deta);
        }

        visitor.onLevelDown(context);
      } else if (depth != lastDepth) {
        // remove from all arrays the levels that were before (including deta)
        context.parents.removeRange(depth, lastDepth);
        LongArray closedParentRows = new LongArray(lastDepth - depth);
        for (int j = depth; j < lastDepth; j++) {
          closedParentRows.add(context.parentRows.get(j));
        }
        context.parentRows.removeRange(depth, lastDepth);
        context.epicPath.removeRange(depth, lastDepth);
        context.parentRow = getLast(context.parentRows);

        // need to back from all the deta
        if (context.deta != null) {
          // Finds the innermost stored epic range that still contains this row, or null once the
          // row is outside all of them.
          context.deta = context.detaByIndex(i);
        }

        visitor.onLevelUp(context, depth, lastDepth, closedParentRows);
      }

      boolean isEpic = epics.contains(issueId);
      context.row = rowId;
      context.issueId = issueId;
      // prevEpic is read by the next iteration: if the next row goes one level down, this row's
      // epic issue is pushed.
      context.prevEpic = isEpic ? issueId : 0;

      visitor.resetContext(rowId, issueId, isEpic);
      // An issue in both sets is reported only as an epic, and rows without an issue never reach
      // onStory.
      if (isEpic) {
        visitor.onEpic(issueId, context);
      } else if (issueId != 0 && stories.contains(issueId)) {
        visitor.onStory(i, context);
      }
    }
  }

  public static long getLast(LongList path) {
    return path.size() > 0 ? path.get(path.size() - 1) : 0;
  }

  public static ClosedIntRange narrowRange(int index, SortedSet<ClosedIntRange> ranges) {
    return Iterables.findFirst(ranges, rangeContains(index)).getOrElse(ZERO_RANGE);
  }

  public static SortedSet<ClosedIntRange> containing(int index, SortedSet<ClosedIntRange> ranges) {
    return Sets.filter(ranges, rangeContains(index));
  }

  @NotNull
  private static Predicate<ClosedIntRange> rangeContains(int index) {
    return range -> range.contains(index);
  }
}
