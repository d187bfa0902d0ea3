/*
 * Holds per-query state for canonical JQL evaluation: an indexed view of one forest, the acting
 * user with a security-override flag, and a cache that maps rows to issues. Tree navigation by
 * item index is delegated to the indexed forest. Issue lookups go from index to row to issue ID
 * through the cache. filterIssues passes a deduplicated ID list to the plugin helper's JQL matcher
 * under the stored user, and key lookups check browse permission unless security is overridden.
 * universum enumerates item indices, narrowed by whatever filter setFilter last stored when
 * universum is called.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.IntFindingIterator;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntProgression;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.util.IndexedForest;
import com.almworks.jira.structure.util.RowIssueCache;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/**
 * Query-time context for evaluation of canonical JQL expression.
 *
 * <p>Concrete instances of this class correspond to a forest and a user.
 */
@SuppressWarnings("WeakerAccess")
public class QueryContext {
  private final IndexedForest myIndexedForest;
  /**
   * Optional, and the only mutable field. A null filter makes universum cover every index, and
   * iterators created earlier keep the filter they were built with.
   */
  private Filter myFilter;

  private final RowIssueCache myRowIssueCache;

  private final ApplicationUser myUser;
  private final boolean myOverrideSecurity;
  private final StructurePluginHelper myHelper;
  private final RowManager myRowManager;

  public QueryContext(Forest forest, ApplicationUser user, boolean overrideSecurity,
    StructurePluginHelper helper, RowManager rowManager)
  {
    myIndexedForest = new IndexedForest(forest);
    myUser = user;
    myOverrideSecurity = overrideSecurity;
    myHelper = helper;
    myRowManager = rowManager;
    myRowIssueCache = new RowIssueCache(myRowManager, false);
  }

  public QueryContext(Forest forest, StructurePluginHelper helper, RowManager rowManager) {
    // Reads the user and the override flag from StructureAuth once, at construction. Later changes
    // to that state do not affect this context.
    this(forest, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), helper, rowManager);
  }

  public void setFilter(Filter filter) {
    myFilter = filter;
  }

  public int subtreeEnd(int idx) {
    return myIndexedForest.subtreeEnd(idx);
  }

  public int parent(int idx) {
    return myIndexedForest.parent(idx);
  }

  public int depth(int idx) {
    return myIndexedForest.depth(idx);
  }

  public long row(int idx) {
    return myIndexedForest.row(idx);
  }

  public LongIterator rows(IntIterator indices) {
    return myIndexedForest.rows(indices);
  }

  /**
   * @param idx item index
   * @return true iff this item is an issue
   */
  public boolean isIssue(int idx) {
    // Relies on issueId returning 0 for items that are not issues.
    return issueId(idx) != 0;
  }

  /**
   * @param idx item index
   * @return ID of the issue corresponding to the item at the given index, or 0 if the item does not correspond
   *         to an issue.
   */
  public long issueId(int idx) {
    long row = myIndexedForest.row(idx);
    return myRowIssueCache.getIssueId(row);
  }

  public void resolveRowIdsToIssues(LongIterator rows, boolean sorted, LongLongProcedure rowIssueCollector) {
    myRowIssueCache.resolveRowIdsToIssues(rows, sorted, rowIssueCollector);
  }

  public int size() {
    return myIndexedForest.size();
  }

  /**
   * @param sortedIssues list of issue IDs, should be sorted but may contain duplicates
   * @return subsequence of the {@code sortedIssues}, ordered arbitrarily, containing those IDs that correspond
   *         to the issues matching the given JQL query fragment.
   */
  public LongArray filterIssues(Query query, LongList sortedIssues) {
    LongArray result = new LongArray();
    // Deduplicating first means the matcher sees each ID once. For example, [3,3,5] is matched as
    // [3,5].
    LongList sortedUniqueIssues = toUnique(sortedIssues);
    try {
      // Matches arrive through the anonymous collector. Each bulk batch is copied and sort-uniqued
      // before appending, but batches are appended in arrival order, so the overall result is not
      // guaranteed to be ordered.
      myHelper.matchIssuesSorted(sortedUniqueIssues, myUser, query, true, myOverrideSecurity,
        new AbstractLongCollector() {
          @Override
          public void add(long value) {
            result.add(value);
          }

          @Override
          public void addAll(LongList values) {
            doAddAll(LongArray.copy(values));
          }

          @Override
          public void addAll(LongIterable iterable) {
            doAddAll(LongArray.copy(iterable));
          }

          public void addAll(long... values) {
            doAddAll(LongArray.create(values));
          }

          private void doAddAll(LongArray values) {
            values.sortUnique();
            result.addAll(values);
          }
        });
    } catch (SearchException e) {
      // Wraps the checked SearchException in an unchecked one, so callers need not declare it.
      throw new RuntimeSearchException(e);
    }
    return result;
  }

  private static LongList toUnique(LongList sortedIssues) {
    // avoid object boxing & prevent exported list mutations
    long[] uniqueArray = sortedIssues.toNativeArray();
    // Compacting adjacent equal values yields unique values only because the input is sorted. For
    // example, [2,2,7,9,9] gives length 3 with the prefix [2,7,9], and only that prefix is wrapped
    // below.
    int uniqueSize = LongCollections.removeSubsequentDuplicates(uniqueArray, 0, uniqueArray.length);
    return new LongArray(uniqueArray, uniqueSize);
  }

  public LongIterable resolveIssueIdToRows(long issueId) {
    return myRowManager.findRows(CoreIdentities.issue(issueId));
  }

  public LongIterable resolveIssueKeyToRows(String issueKey) {
    MutableIssue issue = myHelper.getIssueManager().getIssueByKeyIgnoreCase(issueKey);
    // An unknown key, or an issue without an ID, gives an empty row set rather than an error.
    if (issue == null || issue.getId() == null)
      return LongIterator.EMPTY;

    // Without the override, an issue the user cannot browse looks the same to callers as a missing
    // one.
    if (myOverrideSecurity ||
      myHelper.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, myUser))
    {
      return resolveIssueIdToRows(issue.getId());
    } else {
      return LongIterator.EMPTY;
    }
  }

  public IntIterator universum() {
    if(myFilter == null) {
      // With no filter, the iterator yields every index from 0 upward in order, size() of them.
      return new IntProgression.ArithmeticIterator(0, 1, myIndexedForest.size());
    } else {
      return new FilteredUniversum(myFilter, myIndexedForest.size());
    }
  }

  public JqlStringSupport getJqlStringSupport() {
    return myHelper.getJqlStringSupport();
  }

  public boolean canReuse(Forest forest) {
    // Compares by reference, so a context is reusable only for the very same Forest instance.
    return myIndexedForest.getForest() == forest;
  }

  public interface Filter {
    boolean matches(int idx);
  }

  /**
   * Lazily walks indices 0 to end-1, calling matches once per index as iteration advances, and
   * yields the indices the filter accepts.
   */
  private static class FilteredUniversum extends IntFindingIterator {
    private final Filter myFilter;
    private final int myEnd;
    private int myIdx;

    private FilteredUniversum(Filter filter, int end) {
      myFilter = filter;
      myEnd = end;
      myIdx = 0;
    }

    @Override
    protected boolean findNext() {
      while (myIdx < myEnd) {
        // The index is advanced before the test, so the next findNext call resumes just after the
        // yielded index.
        int idx = myIdx++;
        if (myFilter.matches(idx)) {
          myNext = idx;
          return true;
        }
      }
      return false;
    }
  }
}
