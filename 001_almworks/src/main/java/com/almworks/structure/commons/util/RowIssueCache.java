/*
 * Maps structure row ids to issue ids through the RowManager and remembers each answer, so later
 * lookups for the same row skip the manager. getIssueId resolves a single row.
 * resolveRowIdsToIssues and collectIssueIds resolve a stream of rows: cached rows are reported at
 * once, and only unknown rows go to one scanRows pass. When symlink following is enabled, a
 * loop-marker row resolves to the issue of the row whose id its item carries. isSymlink keeps its
 * own pair of caches, separate from the issue caches.
 */
package com.almworks.structure.commons.util;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.Predicate;

public class RowIssueCache {
  /**
   * Holds only positive issue ids. Rows that resolve to 0 go to myNonIssueRows instead, so a row
   * sits in at most one of the two. Both stay null until first needed.
   */
  private LongLongHppcOpenHashMap myRowToIssueId;
  private LongOpenHashSet myNonIssueRows;
  private LongOpenHashSet mySymlinkRows;
  private LongOpenHashSet myNonSymlinkRows;

  private final RowManager myRowManager;
  private final boolean myFollowSymlinks;

  public RowIssueCache(RowManager rowManager) {
    this(rowManager, false);
  }

  public RowIssueCache(RowManager rowManager, boolean followSymlinks) {
    myRowManager = rowManager;
    myFollowSymlinks = followSymlinks;
  }

  /**
   * Row 0 returns 0 without calling the manager. Example with following on: row 5 is a loop marker
   * whose id is 9, and row 9 holds issue 42. The recursive call caches 9→42, then this call caches
   * 5→42.
   */
  public long getIssueId(long row) {
    if(row == 0)
      return 0;
    if (myRowToIssueId != null && myRowToIssueId.containsKey(row))
      return myRowToIssueId.lget();
    if (myNonIssueRows != null && myNonIssueRows.contains(row))
      return 0;
    ItemIdentity itemId = myRowManager.getRow(row).getItemId();
    long issueId;
    if (CoreIdentities.isIssue(itemId))
      issueId = itemId.getLongId();
    else
    if (myFollowSymlinks && CoreIdentities.isLoopMarker(itemId))
      issueId = getIssueId(itemId.getLongId());
    else
      issueId = 0;
    // A result of 0 or below is cached as a non-issue row, so a later call for it returns 0 from
    // the set.
    if (issueId > 0) {
      if (myRowToIssueId == null)
        myRowToIssueId = new LongLongHppcOpenHashMap();
      myRowToIssueId.put(row, issueId);
    } else {
      if (myNonIssueRows == null)
        myNonIssueRows = new LongOpenHashSet();
      myNonIssueRows.add(row);
    }
    return issueId;
  }

  public void resolveRowIdsToIssues(final LongIterator rows, boolean sorted, final LongLongProcedure rowIssueCollector) {
    // init sizes both caches from rows when rows reports a size, and keeps any caches that already
    // exist.
    init(rows);
    // Reports cache hits during iteration and drops known non-issue rows, so scanRows only sees
    // rows not yet resolved.
    LongFindingIterator o = new LongFindingIterator() {
      protected boolean findNext() {
        while(rows.hasNext()) {
          long rowId = rows.nextValue();
          if(myRowToIssueId.containsKey(rowId)) { // Silent in-memory cached evaluation
            rowIssueCollector.invoke(rowId, myRowToIssueId.lget());
            continue;
          }
          if(myNonIssueRows.contains(rowId))
            continue;
          myNext = rowId;
          return true;
        }
        return false;
      }
    };
    // The predicate always returns true, so the scan goes over every row the iterator yields.
    myRowManager.scanRows(o, sorted, RowRetriever.IGNORE_MISSING_ROWS, new Predicate<StructureRow>() {
      @Override
      public boolean test(StructureRow row) {
        ItemIdentity itemId = row.getItemId();
        long rowId = row.getRowId();
        long issueId = getIssueId(rowId, itemId);
        if (issueId > 0) {
          myRowToIssueId.put(rowId, issueId);
          // This procedure would be invoked twice for the same rowId if the row exists in the original data set
          rowIssueCollector.invoke(rowId, issueId);
        }
        return true;
      }

      // For a loop marker, the target's answer comes from the cache or from running test on the
      // target row. That caches and reports the target if it is an issue, and the result is then
      // read back from the cache.
      private long getIssueId(long rowId, ItemIdentity itemId) {
        if (CoreIdentities.isIssue(itemId))
          return itemId.getLongId();
        else if (myFollowSymlinks && CoreIdentities.isLoopMarker(itemId)) {
          long targetRowId = itemId.getLongId();
          if(myRowToIssueId.containsKey(targetRowId))
            return myRowToIssueId.lget();
          StructureRow row = myRowManager.getRow(targetRowId);
          test(row); // Weird but safe way to reuse recursively
          if(myRowToIssueId.containsKey(targetRowId))
            return myRowToIssueId.lget();
        }
        // Reached both for plain non-issue items and for loop markers whose target did not resolve
        // to an issue.
        myNonIssueRows.add(rowId);
        return 0;
      }
    });
  }

  /**
   * Returns early once both caches exist, so entries from earlier calls are kept and capacity is
   * set only on first use. An unsized iterable gives size 0 and default capacities.
   */
  private void init(LongIterable iterable) {
    if (myRowToIssueId != null && myNonIssueRows != null)
      return; // There should be solid reasons to cleanup the cache
    int size = iterable instanceof LongSizedIterable ? ((LongSizedIterable) iterable).size() : 0;
    if (myRowToIssueId == null)
      myRowToIssueId = size == 0 ? new LongLongHppcOpenHashMap() : new LongLongHppcOpenHashMap(size);
    if (myNonIssueRows == null)
      myNonIssueRows = size == 0 ? new LongOpenHashSet() : new LongOpenHashSet(size);
  }

  public <C extends LongCollector> C collectIssueIds(LongIterator rows,
    final C issuesCollector) {
    return collectIssueIds(rows, false, issuesCollector);
  }

  public <C extends LongCollector> C collectIssueIds(LongIterator rows, boolean sorted,
    final C issuesCollector)
  {
    // The collector receives the issue id of each reported row, so rows sharing an issue add that
    // id more than once.
    resolveRowIdsToIssues(rows, sorted, new LongLongProcedure() {
      @Override
      public void invoke(long rowId, long issueId) {
        issuesCollector.add(issueId);
      }
    });
    return issuesCollector;
  }

  /**
   * Works whatever myFollowSymlinks is set to, and caches the answer in one of two sets that are
   * created on first need.
   */
  public boolean isSymlink(long row) {
    if (mySymlinkRows != null && mySymlinkRows.contains(row))
      return true;
    if (myNonSymlinkRows != null && myNonSymlinkRows.contains(row))
      return false;
    boolean isSymlink = CoreIdentities.isLoopMarker(myRowManager.getRow(row).getItemId());
    if (isSymlink) {
      if (mySymlinkRows == null)
        mySymlinkRows = new LongOpenHashSet();
      mySymlinkRows.add(row);
    } else {
      if (myNonSymlinkRows == null)
        myNonSymlinkRows = new LongOpenHashSet();
      myNonSymlinkRows.add(row);
    }
    return isSymlink;
  }

}
