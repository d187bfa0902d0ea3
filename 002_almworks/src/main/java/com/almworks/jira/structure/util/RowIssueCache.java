/*
 * Resolves structure row ids to issue ids through a RowManager and memoizes the answers in two
 * stores: a map for rows that hold an issue and a set for rows that hold none. getIssueId resolves
 * one row at a time, while resolveRowIdsToIssues and collectIssueIds batch the work by answering
 * cached rows directly and scanning only the rest. When symlink following is on, a loop-marker row
 * takes the issue of the row its long id names. isSymlink keeps its own pair of caches for whether
 * a row is a loop marker.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;

public class RowIssueCache {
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
   * Row 0 always yields 0 without touching the manager. Caches are created lazily; a result above
   * 0 goes into the map and any other into the non-issue set, so each row is fetched from the
   * manager at most once.
   */
  public long getIssueId(long row) {
    if (row == 0) {
      return 0;
    }
    // lget returns the value found by the containsKey just before it, so the two calls must stay
    // adjacent.
    if (myRowToIssueId != null && myRowToIssueId.containsKey(row))
      return myRowToIssueId.lget();
    if (myNonIssueRows != null && myNonIssueRows.contains(row))
      return 0;
    ItemIdentity itemId = myRowManager.getRow(row).getItemId();
    long issueId;
    if (CoreIdentities.isIssue(itemId)) {
      issueId = itemId.getLongId();
    } else if (myFollowSymlinks && CoreIdentities.isLoopMarker(itemId)) {
      // Each marker in a chain adds one level of recursion, and every row on the way is cached.
      issueId = getIssueId(itemId.getLongId());
    } else {
      issueId = 0;
    }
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

  /**
   * Invokes the collector once for each row that resolves to an issue. Rows that resolve to
   * nothing produce no callback, and rows the manager cannot find go to a dummy collector and are
   * dropped.
   */
  public void resolveRowIdsToIssues(LongIterator rows, final boolean sorted, final LongLongProcedure rowIssueCollector) {
    // Both caches must exist here because the iterator and the scan callback below use them
    // without null checks.
    init(rows);
    // reports cached rows right away and passes on only rows not yet resolved
    final LongIterator nonCachedRowIt = new LongFindingIterator() {
      protected boolean findNext() {
        while (rows.hasNext()) {
          long rowId = rows.nextValue();
          if (myRowToIssueId.containsKey(rowId))
            rowIssueCollector.invoke(rowId, myRowToIssueId.lget());
          else if (!myNonIssueRows.contains(rowId)) {
            myNext = rowId;
            return true;
          }
        }
        return false;
      }
    };
    final LongCollector ignoreMissingRows = LongCollector.DUMMY;
    myRowManager.scanRows(nonCachedRowIt, sorted, ignoreMissingRows, new La<StructureRow, Boolean>() {
      public Boolean la(StructureRow row) {
        ItemIdentity itemId = row.getItemId();
        long rowId = row.getRowId();
        long issueId = getIssueId(rowId, itemId);
        if (issueId > 0) {
          myRowToIssueId.put(rowId, issueId);
          rowIssueCollector.invoke(rowId, issueId);
        }
        return true;
      }

      // For a loop marker whose target is not cached, la resolves the target first, which caches
      // it and also reports the target row to the collector. The marker then reads that cached
      // value. A marker whose target yields no issue falls through and is stored as a non-issue
      // row.
      private long getIssueId(long rowId, ItemIdentity itemId) {
        if (CoreIdentities.isIssue(itemId)) {
          return itemId.getLongId();
        } else if (myFollowSymlinks && CoreIdentities.isLoopMarker(itemId)) {
          long targetRowId = itemId.getLongId();
          if (myRowToIssueId.containsKey(targetRowId)) {
            return myRowToIssueId.lget();
          } else {
            StructureRow row = myRowManager.getRow(targetRowId);
            la(row);
            if (myRowToIssueId.containsKey(targetRowId)) {
              return myRowToIssueId.lget();
            }
          }
        }
        myNonIssueRows.add(rowId);
        return 0;
      }
    });
  }

  /**
   * Returns early once both caches exist, so only the first batch's size can presize them.
   */
  private void init(LongIterable iterable) {
    if (myRowToIssueId != null && myNonIssueRows != null) {
      return;
    }
    // A sized input of 500 rows presizes both stores to 500. An unsized iterator gives 0, which
    // selects the default constructors.
    int size = iterable instanceof LongSizedIterable ? ((LongSizedIterable) iterable).size() : 0;

    if (myRowToIssueId == null) {
      myRowToIssueId = size == 0 ? new LongLongHppcOpenHashMap() : new LongLongHppcOpenHashMap(size);
    }
    if (myNonIssueRows == null) {
      myNonIssueRows = size == 0 ? new LongOpenHashSet() : new LongOpenHashSet(size);
    }
  }

  public <C extends LongCollector> C collectIssueIds(LongIterator rows, C issuesCollector) {
    return collectIssueIds(rows, false, issuesCollector);
  }

  /**
   * Adds one issue id for each row that resolves, so an issue reached by three rows is added three
   * times unless the collector itself removes duplicates.
   */
  public <C extends LongCollector> C collectIssueIds(LongIterator rows, final boolean sorted,
    final C issuesCollector) {
    resolveRowIdsToIssues(rows, sorted, new LongLongProcedure() {
      public void invoke(long rowId, long issueId) {
        issuesCollector.add(issueId);
      }
    });
    return issuesCollector;
  }

  /**
   * Checks for a loop marker regardless of the symlink-following flag, and caches each answer so a
   * row is fetched once.
   */
  public boolean isSymlink(long row) {
    if (mySymlinkRows != null && mySymlinkRows.contains(row)) {
      return true;
    }
    if (myNonSymlinkRows != null && myNonSymlinkRows.contains(row)) {
      return false;
    }
    boolean isSymlink = CoreIdentities.isLoopMarker(myRowManager.getRow(row).getItemId());
    if (isSymlink) {
      if (mySymlinkRows == null) {
        mySymlinkRows = new LongOpenHashSet();
      }
      mySymlinkRows.add(row);
    } else {
      if (myNonSymlinkRows == null) {
        myNonSymlinkRows = new LongOpenHashSet();
      }
      myNonSymlinkRows.add(row);
    }
    return isSymlink;
  }
}
