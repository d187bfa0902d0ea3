/*
 * Helper routines for syncing structure rows with agile data. They work out the smallest set of
 * moves that puts sibling issues into ranked order, filter long lists by a set, find the epic row
 * nearest the end of a row path, and map rows to issue ids through a RowIssueCache. Row id 0 and
 * issue id 0 serve as "none" in the results.
 */
package com.almworks.jira.structure.extension.sync.agile;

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
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.util.IntLongestCommonSequence;
import com.almworks.structure.commons.agile.AgileCommonUtil;
import com.almworks.structure.commons.util.RowIssueCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgileSyncUtils extends AgileCommonUtil {

  public static final Logger log = LoggerFactory.getLogger(AgileSyncUtils.class);

  @NotNull
  public static List<Move> rearrangeSameLevelIssues(@Nullable final LongList rows, @Nullable final LongList issues, final LongListHashIndex positionMap) {
    // Fewer than two issues cannot be out of order.
    if (issues == null || issues.size() < 2)
      return Collections.emptyList();

    // When rows are given they must line up with issues index by index, because positions found in
    // issues are used to read from rows.
    LongList movementSource = rows != null ? rows : issues;

    // Only issues that have a rank position take part. Unranked issues are never moved and never
    // serve as anchors.
    IntArray index = new IntArray();
    final int size = issues.size();
    for (int i = 0; i < size; i++) {
      if (positionMap.indexOf(issues.get(i)) >= 0) {
        index.add(i);
      }
    }

    if (index.isEmpty())
      return Collections.emptyList();

    final IntArray rearranged = new IntArray(index);
    IntegersUtils.quicksort(rearranged.size(), new IntIntToInt() {
      @Override
      public int invoke(int a, int b) {
        int pos1 = positionMap.indexOf(issues.get(rearranged.get(a)));
        int pos2 = positionMap.indexOf(issues.get(rearranged.get(b)));
        return IntCollections.compare(pos1, pos2);
      }
    }, new IntIntProcedure() {
      public void invoke(int a, int b) {
        rearranged.swap(a, b);
      }
    });

    // The longest common subsequence of the current order and the ranked order is the largest
    // group that can stay where it is, so only the other items need moving. If it covers every
    // item, the order is already correct.
    IntList lcs = IntLongestCommonSequence.getLCS(index, rearranged);
    if (lcs.size() == index.size())
      return Collections.emptyList();

    ArrayList<Move> r = new ArrayList<Move>();

    int li = 0;
    int nextLcs = lcs.isEmpty() ? -1 : lcs.get(0);
    // Walks the ranked order in step with the LCS. Each item that is not in the LCS is placed
    // after the item before it in ranked order, or after 0 when it comes first. Example: ranks
    // A=2, B=0, C=1 over issues [A,B,C] give rearranged [1,2,0] and LCS [1,2], so the only move is
    // A after C.
    for (int i = 0; i < rearranged.size(); i++) {
      int idx = rearranged.get(i);
      if (idx == nextLcs) {
        li++;
        nextLcs = li < lcs.size() ? lcs.get(li) : -1;
      } else {
        long item = movementSource.get(idx);
        long after = i == 0 ? 0 : movementSource.get(rearranged.get(i - 1));
        r.add(new Move(item, after));
      }
    }

    return r;
  }

  /**
   * One instruction to put a row or issue right after another, with 0 meaning at the start. The
   * anchor is either an LCS item or an item moved by an earlier Move in the same list.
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

  @NotNull
  public static LongList retain(@NotNull LongList values, @NotNull LongSet toRetain) {
    LongArray result = new LongArray();
    for (LongIterator it : values) {
      long value = it.value();
      if (toRetain.contains(value)) {
        result.add(value);
      }
    }
    return result;
  }

  public static boolean isMissing(LongObjMap<LongParallelList> missings, long parentRow, long issue) {
    // Checks only the first column of the parent row's parallel list; a parent with no entry has
    // nothing missing.
    LongParallelList missing = missings.get(parentRow);
    return missing != null && missing.createListAccessor(0).contains(issue);
  }

  @NotNull
  public static Deta findDETA(final long row, @NotNull final Forest forest, @NotNull final RowIssueCache rowIssueCache, @NotNull final LongSet epics, @Nullable LongList path) {
    // Scans the path from its last element back to its first, so the epic-issue row nearest the
    // end wins; 0 means no row on the path holds an epic.
    if (path == null) path = forest.getPath(row);
    final long rx = findDETARow(rowIssueCache, epics, path);
    return rx != 0 ? new Deta(rowIssueCache.getIssueId(rx), rx) : Deta.zero();
  }

  public static long findDETARow(RowIssueCache rowIssueCache, LongSet epics, LongList path) {
    for (int i = path.size() - 1; i >= 0; i--) {
      long rx = path.get(i);
      long x = rowIssueCache.getIssueId(rx);
      if (epics.contains(x))
        return rx;
    }
    return 0;
  }

  public static long epicOf(long story, EpicAccessor epicAccessor, LongSet scopeEpics) {
    long epic = epicAccessor.getEpicOf(story);
    // An epic outside scopeEpics is reported as 0, the same as no epic.
    return scopeEpics.contains(epic) ? epic : 0;
  }

  public static LongList findIssues(LongIterable rows, RowIssueCache rowIssueCache) {
    // The callback discards every pair, so this call runs only for its effect on the cache before
    // the per-row lookups below. rows is iterated twice, so it must allow a second pass.
    rowIssueCache.resolveRowIdsToIssues(rows.iterator(), false, new LongLongProcedure() {
      @Override
      public void invoke(long rowId, long issueId) {

      }
    });
    LongArray issues = new LongArray();
    // The result matches rows position by position, one issue id per row.
    for (LongIterator it : rows) {
      issues.add(rowIssueCache.getIssueId(it.value()));
    }
    return issues;
  }

  public static LongSet getIssueRows(LongIterable rows, RowIssueCache rowIssueCache) {
    final LongOpenHashSet issueRows = new LongOpenHashSet();
    // Only row ids that the cache reports through the callback are collected.
    rowIssueCache.resolveRowIdsToIssues(rows.iterator(), false, new LongLongProcedure() {
      @Override
      public void invoke(long rowId, long issueId) {
        issueRows.add(rowId);
      }
    });
    return issueRows;
  }
}
