/*
 * Answers index-based questions about one forest during query evaluation. An IndexedForest built
 * over the forest serves parent, depth, subtree-end and row lookups, and a RowIssueCache maps rows
 * to issues. The user and security override given at construction govern the JQL matching in
 * filterIssues and the permission check in resolveIssueKeyToRows. An optional Filter set through
 * setFilter narrows the indices universum enumerates; it is read when universum is called, so
 * changing it affects only later calls.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.IntFindingIterator;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class QueryContextImpl implements QueryContext {
  private final IndexedForest myIndexedForest;
  /**
   * Null means every index belongs to the universum; this is the only field that can change after
   * construction.
   */
  private Filter myFilter;

  private final RowIssueCache myRowIssueCache;

  private final ApplicationUser myUser;
  private final boolean myOverrideSecurity;
  private final StructurePluginHelper myHelper;
  private final RowManager myRowManager;
  private final StructureQueryConstraintRegistry myConstraintRegistry;

  public QueryContextImpl(Forest forest, ApplicationUser user, boolean overrideSecurity, StructureQueryImpl.Services services) {
    myIndexedForest = new IndexedForest(forest);
    myUser = user;
    myOverrideSecurity = overrideSecurity;
    myHelper = services.helper;
    myRowManager = services.rowManager;
    myConstraintRegistry = services.constraintRegistry;
    myRowIssueCache = new RowIssueCache(myRowManager, false);
  }

  public QueryContextImpl(Forest forest, StructureQueryImpl.Services services) {
    // Takes the user and security override from StructureAuth once, at construction, so later
    // changes to them do not affect this instance.
    this(forest, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), services);
  }

  public void setFilter(Filter filter) { // todo make this class immutable and basically rebuild for each new filter
    myFilter = filter;
  }

  @Override
  public int subtreeEnd(int idx) {
    return myIndexedForest.subtreeEnd(idx);
  }

  @Override
  public Forest getForest() {
    return myIndexedForest.getForest();
  }

  @Override
  public int parent(int idx) {
    return myIndexedForest.parent(idx);
  }

  @Override
  public int depth(int idx) {
    return myIndexedForest.depth(idx);
  }

  @Override
  public long rowId(int idx) {
    return myIndexedForest.row(idx);
  }

  @Override
  public StructureRow row(int idx) {
    return myRowManager.getRow(rowId(idx));
  }

  public LongIterator rows(IntIterator indices) {
    return myIndexedForest.rows(indices);
  }

  @Override
  public boolean isIssue(int idx) {
    // A row counts as an issue when the cache resolves it to a nonzero issue id.
    return issueId(idx) != 0L;
  }

  public long issueId(int idx) {
    long row = myIndexedForest.row(idx);
    return myRowIssueCache.getIssueId(row);
  }

  @Override
  public void resolveRowIdsToIssues(LongIterator rows, boolean sorted, LongLongProcedure rowIssueCollector) {
    myRowIssueCache.resolveRowIdsToIssues(rows, sorted, rowIssueCollector);
  }

  public int size() {
    return myIndexedForest.size();
  }

  public LongArray filterIssues(Query query, LongList sortedIssues) {
    final LongArray result = new LongArray();
    // the input may contain the same issue id several times; remove duplicates before matching
    LongList sortedUniqueIssues = toUnique(sortedIssues);
    try {
      // Matched ids arrive through the collector. Single values are appended directly, while each
      // batch is copied, sorted and deduplicated on its own before being appended.
      myHelper.matchIssuesSorted(sortedUniqueIssues, query, true, myUser, myOverrideSecurity, new AbstractLongCollector() {
        @Override
        public void add(long value) {
          result.add(value);
        }

        @Override
        public void addAll(LongList values) {
          doAddAll(LongArray.copy(values));
        }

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
      return result;
    } catch (SearchException e) {
      // A search failure is rethrown wrapped in RuntimeSearchException.
      throw new RuntimeSearchException(e);
    }
  }

  private static LongList toUnique(LongList sortedIssues) {
    long[] uniqueArray = sortedIssues.toNativeArray();
    // removeSubsequentDuplicates only drops equal neighbours, so this relies on sorted input: [3,
    // 3, 5] becomes [3, 5] with size 2, and the returned list covers only that prefix.
    int uniqueSize = LongCollections.removeSubsequentDuplicates(uniqueArray, 0, uniqueArray.length);
    return new LongArray(uniqueArray, uniqueSize);
  }

  public LongIterable resolveIssueIdToRows(long issueId) {
    return myRowManager.findRows(CoreIdentities.issue(issueId));
  }

  public LongIterable resolveIssueKeyToRows(String issueKey) {
    MutableIssue issue = myHelper.getIssueManager().getIssueByKeyIgnoreCase(issueKey);
    // Rows are returned only for an issue that exists, has an id, and is browsable by the user,
    // unless security is overridden. An unknown or hidden key gives an empty iterator.
    if (issue != null && issue.getId() != null && (myOverrideSecurity || myHelper.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, myUser))) {
      return resolveIssueIdToRows(issue.getId());
    } else {
      return LongIterator.EMPTY;
    }
  }

  public IntIterator universum() {
    // Without a filter, every index from 0 to size - 1 is returned; otherwise the indices are
    // scanned lazily through the filter.
    if (myFilter == null)
      return IntIterators.range(myIndexedForest.size());
    return new FilteredUniversum(myFilter, myIndexedForest.size());
  }

  public JqlStringSupport getJqlStringSupport() {
    return myHelper.getJqlStringSupport();
  }

  public StructureQueryConstraintRegistry getConstraintRegistry() {
    return myConstraintRegistry;
  }

  public boolean canReuse(Forest forest) {
    // Compares by identity, so an equal but distinct forest instance is not reused.
    return myIndexedForest.getForest() == forest;
  }

  private static class FilteredUniversum extends IntFindingIterator {
    private final Filter myFilter;
    private final int myEnd;
    private int myIdx;

    private FilteredUniversum(Filter filter, int end) {
      myFilter = filter;
      myEnd = end;
      myIdx = 0;
    }

    /**
     * Walks indices below myEnd, moving past each one before testing it so a match is never
     * returned twice, and stores the first accepted index in myNext.
     */
    protected boolean findNext() {
      while (myIdx < myEnd) {
        int idx = myIdx;
        myIdx++;
        if (myFilter.matches(idx)) {
          myNext = idx;
          return true;
        }
      }
      return false;
    }
  }

  public interface Filter {
    boolean matches(int idx);
  }
}
