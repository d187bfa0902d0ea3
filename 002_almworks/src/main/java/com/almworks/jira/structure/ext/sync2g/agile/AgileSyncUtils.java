/*
 * Helpers for agile sync over a structure forest: computing a minimal reordering, finding the
 * nearest epic above a row, and walking a forest while feeding an AgileForestVisitor. visitForest
 * keeps ancestor stacks and epic subtree ranges in an AgileVisitorContext, which the visitor reads
 * during its callbacks. narrowRange and RANGE_COMPARATOR let that context find the innermost epic
 * range holding an index. Row-to-issue lookups go through a RowIssueCache.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntList;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.LongSet;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.IntIntToInt;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.util.IndexedForest;
import com.almworks.jira.structure.util.IntLongestCommonSequence;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.fugue.Iterables;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.math.IntRange;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileSyncUtils {

  public static final Logger log = LoggerFactory.getLogger(AgileSyncUtils.class);

  /**
   * Its minimum of -1 lies below any range visitForest records, so looking it up finds no entry.
   */
  public static final IntRange ZERO_RANGE = new IntRange(-1, -1);
  /**
   * Orders ranges by maximum ascending, then by minimum descending, so [2,5] precedes [0,5] and
   * [0,9]; the first range containing an index is therefore the innermost of nested ranges.
   */
  public static final Comparator<IntRange> RANGE_COMPARATOR = new Comparator<IntRange>() {
    @Override
    public int compare(IntRange r1, IntRange r2) {
      int maxCompare = Integer.compare(r1.getMaximumInteger(), r2.getMaximumInteger());
      return maxCompare != 0 ? maxCompare : Integer.compare(r2.getMinimumInteger(), r1.getMinimumInteger());
    }
  };

  /**
   * Returns moves that put the issues known to positionMap into its order while moving as few as
   * possible. Entries on the common sequence of the current order (index) and the wanted order
   * (rearranged) stay put, and each other entry goes after its predecessor in the wanted order.
   * Example: issues A,B,C with wanted positions 2,0,1 give index 0,1,2 and rearranged 1,2,0; the
   * common sequence 1,2 keeps B and C, leaving one Move of A after C.
   */
  @NotNull
  public static List<Move> rearrangeSameLevelIssues(@Nullable LongList rows, @Nullable LongList issues,
    LongListHashIndex positionMap)
  {
    if (issues == null || issues.size() < 2) return Collections.emptyList();
    // Moves name rows when rows are given, so rows must run parallel to issues.
    final LongList issuesColl = rows != null ? rows : issues;
    final LongListHashIndex rearrangedIndex = positionMap;
    // filter only issues for which there is index
    final IntArray index = new IntArray();
    for (int i = 0, issuesSize = issues.size(); i < issuesSize; i++) {
      long issue = issues.get(i);
      if (rearrangedIndex.indexOf(issue) >= 0)
        index.add(i);
    }
    if (index.isEmpty()) return Collections.emptyList();
    // Sorted in place by wanted position; the swap callback is what lets quicksort reorder this
    // array.
    final IntArray rearranged = new IntArray(index);
    IntegersUtils.quicksort(rearranged.size(), new IntIntToInt() {
      @Override
      public int invoke(int a, int b) {
        int pos1 = rearrangedIndex.indexOf(issues.get(rearranged.get(a)));
        int pos2 = rearrangedIndex.indexOf(issues.get(rearranged.get(b)));
        return IntCollections.compare(pos1, pos2);
      }
    }, new IntIntProcedure() {
      public void invoke(int a, int b) {
        rearranged.swap(a, b);
      }
    });
    IntList lcs = IntLongestCommonSequence.getLCS(index, rearranged);
    // All positions lie on the common sequence, so the order already matches.
    if (lcs.size() == index.size()) return Collections.emptyList();
    ArrayList<Move> r = new ArrayList<Move>();
    int li = 0;
    // -1 never equals a position, so once the sequence is used up, every remaining entry becomes a
    // move.
    int nextLcs = lcs.isEmpty() ? -1 : lcs.get(0);
    for (int i = 0; i < rearranged.size(); i++) {
      int idx = rearranged.get(i);
      if (idx == nextLcs) {
        li++;
        nextLcs = li < lcs.size() ? lcs.get(li) : -1;
      } else {
        long item = issuesColl.get(idx);
        // The first entry in the wanted order goes after 0, meaning the front.
        long after = i == 0 ? 0 : issuesColl.get(rearranged.get(i - 1));
        r.add(new Move(item, after));
      }
    }
    return r;
  }

  /**
   * One reorder step that puts a row or issue right after another; an after of 0 means the front.
   */
  public static class Move {
    private final long myRowOrIssue;
    private final long myAfter;

    public Move(long rowOrIssue, long after) {
      myRowOrIssue = rowOrIssue;
      myAfter = after;
    }

    public long getRowOrIssue() {
      return myRowOrIssue;
    }

    public long getAfter() {
      return myAfter;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Move move = (Move) o;

      return new EqualsBuilder()
              .append(myRowOrIssue, move.myRowOrIssue)
              .append(myAfter, move.myAfter)
              .isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(17, 37)
              .append(myRowOrIssue)
              .append(myAfter)
              .toHashCode();
    }

    @Override
    public String toString() {
      return myAfter + "a" + myRowOrIssue;
    }
  }

  /**
   * Keeps the entries of epicIssues that are in included, preserving their order and duplicates.
   */
  @NotNull
  public static LongList retain(@NotNull LongList epicIssues, @NotNull LongSet included) {
    final LongArray retained = new LongArray();
    for (LongIterator it : epicIssues) {
      long issue = it.value();
      if (included.contains(issue)) {
        retained.add(issue);
      }
    }
    return retained;
  }

  /**
   * False when parentRow has no list; otherwise checks the list's first column for the issue.
   */
  public static boolean isMissing(LongObjMap<LongParallelList> missings, long parentRow, long issue) {
    LongParallelList missing = missings.get(parentRow);
    return missing != null && missing.createListAccessor(0).contains(issue);
  }

  @NotNull
  public static Deta findDETA(long row, @NotNull Forest forest, @NotNull RowIssueCache rowIssueCache,
    @NotNull LongSet epics, @Nullable LongList path)
  {
    if (path == null)
      path = forest.getPath(row);
    long rx = findDETARow(rowIssueCache, epics, path);
    return rx != 0L ? new Deta(rowIssueCache.getIssueId(rx), rx) : Deta.zero();
  }

  /**
   * Scans from the path's last element toward its first and returns the first row whose issue is
   * an epic, or 0L.
   */
  public static long findDETARow(RowIssueCache rowIssueCache, LongSet epics, LongList path) {
    for (int i = path.size() - 1; i >= 0; i--) {
      long rx = path.get(i);
      long x = rowIssueCache.getIssueId(rx);
      if (epics.contains(x))
        return rx;
    }
    return 0L;
  }

  /**
   * Per row, the visitor sees onLevelDown or onLevelUp if the depth changed, then resetContext,
   * then onEpic or onStory. During the level callbacks, context.row and issueId still hold the
   * previous row.
   */
  public static void visitForest(EpicAccessor epicAccessor, IndexedForest forest, RowIssueCache rowIssueCache,
    LongSet epics, LongSet stories, AgileForestVisitor visitor)
  {
    AgileVisitorContext context = new AgileVisitorContext();
    context.size = forest.size();
    context.range = new IntRange(0, context.size - 1);
    for (int i = 0, n = context.size; i < n; i++) {
      long ry = forest.row(i);
      long y = rowIssueCache.getIssueId(ry);
      int depth = forest.depth(i);
      int lastDepth = context.parents.size();
      context.index = i;
      // The previous row's subtree range, needed if that row turns out to be an epic parent.
      IntRange prevRange = context.range;
      context.range = new IntRange(i, forest.subtreeEnd(i) - 1);
      // A deeper row makes the previous row its parent, so that row's issue, row and epic (0 if it
      // is not an epic) are pushed as one level.
      if (depth > lastDepth) {
        context.parentRow = context.row;
        context.parents.add(context.issueId);
        context.parentRows.add(context.row);
        context.epicPath.add(context.prevEpic);
        // Recorded under the epic's subtree range so that detaByIndex can restore it after deeper
        // levels close.
        if (context.prevEpic != 0) {
          context.deta = new Deta(context.prevEpic, context.row);
          // we need prev range
          context.detas.put(prevRange, context.deta);
        }
        visitor.onLevelDown(context);
      } else if (depth != lastDepth) {
        context.parents.removeRange(depth, lastDepth);
        LongArray closedParentRows = new LongArray(lastDepth - depth);
        for (int j = depth; j < lastDepth; j++) closedParentRows.add(context.parentRows.get(j));
        context.parentRows.removeRange(depth, lastDepth);
        context.epicPath.removeRange(depth, lastDepth);
        context.parentRow = getLast(context.parentRows);
        // Becomes null when no recorded epic range contains i.
        if (context.deta != null)
          context.deta = context.detaByIndex(i);
        visitor.onLevelUp(context, depth, lastDepth, closedParentRows);
      }
      boolean isEpic = epics.contains(y);
      context.row = ry;
      context.issueId = y;
      context.prevEpic = isEpic ? y : 0L;
      visitor.resetContext(ry, y, isEpic);
      if (isEpic) {
        visitor.onEpic(y, context);
      } else {
        // The accessor's epic counts only if it is in epics; otherwise the story is reported with
        // epic 0.
        long epic = epicAccessor.getEpicOf(y);
        if (!epics.contains(epic))
          epic = 0L;
        if (y != 0L && stories.contains(y))
          visitor.onStory(i, epic, context);
      }
    }
  }

  public static long getLast(LongList path) {
    return path.size() > 0 ? path.get(path.size() - 1) : 0L;
  }

  /**
   * Rows are iterated twice, so the iterable must support being iterated again.
   */
  public static LongList findIssues(LongIterable rows, RowIssueCache rowIssueCache) {
    // load the rows into the cache before reading issue ids
    rowIssueCache.resolveRowIdsToIssues(rows.iterator(), false, new LongLongProcedure() {
      public void invoke(long rowId, long issueId) {
      }
    });
    final LongArray issues = new LongArray();
    for (LongIterator it : rows) {
      issues.add(rowIssueCache.getIssueId(it.value()));
    }
    return issues;
  }

  public static LongSet getIssueRows(LongIterable rows, RowIssueCache rowIssueCache) {
    final LongOpenHashSet issueRows = new LongOpenHashSet();
    rowIssueCache.resolveRowIdsToIssues(rows.iterator(), false, new LongLongProcedure() {
      public void invoke(long rowId, long issueId) {
        issueRows.add(rowId);
      }
    });
    return issueRows;
  }

  /**
   * The constructor takes the issue first, then the row; zero() means no epic was found.
   */
  public static class Deta {
    public long row;
    public long issue;

    public Deta(long issue, long row) {
      this.row = row;
      this.issue = issue;
    }

    public static Deta zero() {
      return new Deta(0L, 0L);
    }
  }

  /**
   * Returns the first containing range in the set's order, or ZERO_RANGE when none contains the
   * index.
   */
  public static IntRange narrowRange(int index, SortedSet<IntRange> ranges) {
    return Iterables.findFirst(ranges, rangeContains(index)).getOrElse(ZERO_RANGE);
  }

  public static SortedSet<IntRange> containing(int index, SortedSet<IntRange> ranges) {
    return Sets.filter(ranges, rangeContains(index));
  }

  @NotNull
  private static Predicate<IntRange> rangeContains(final int index) {
    return new Predicate<IntRange>() {
      @Override
      public boolean apply(IntRange range) {
        return range.containsInteger(index);
      }
    };
  }
}
