/*
 * Splits a sorted list of issue ids into those that match a query for a user and those that do
 * not, and passes one side to a collector. A visibility cache keyed by user, query and override
 * flag sits in front of the executor. Ids the cache has already checked are classified from it,
 * and the rest go to the executor in one call whose non-matching results are merged back into the
 * cache. The caller gets either the requested ids minus the invisible ones, or the invisible ones
 * alone.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.SortedLongListMinusIterator;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MatchIssuesHelper {
  private final VisibilityCacheAccessor myCacheAccessor;
  private final MatchIssuesExecutor myMatchExecutor;

  public MatchIssuesHelper(VisibilityCacheAccessor cacheAccessor, MatchIssuesExecutor matchExecutor) {
    myCacheAccessor = cacheAccessor;
    myMatchExecutor = matchExecutor;
  }

  public void matchIssuesSorted(LongList issuesSorted, User user, Query query, boolean collectMatching,
    boolean overrideSecurity, LongCollector collector) throws SearchException
  {
    // Null or empty input returns at once, without touching the cache or the collector.
    if (issuesSorted == null || issuesSorted.isEmpty())
      return;
    // The checkers and the sorted-minus and union steps below need ascending input.
    assert issuesSorted.isSorted() : issuesSorted;
    IssueVisibilityCache cache = myCacheAccessor.getIssueVisibilityCache(user, query, overrideSecurity);
    if (cache == null) {
      // Without a cache, the executor handles the whole request with the caller's collectMatching
      // flag, and nothing is cached.
      myMatchExecutor.executeMatchIssuesSorted(issuesSorted, user, query, collectMatching, overrideSecurity, collector);
      return;
    }
    LongArray invisibleCached = new LongArray();
    LongList needChecking = splitRequestedIssues(issuesSorted, cache, invisibleCached);
    LongList invisible = invisibleCached;
    if (!needChecking.isEmpty()) {
      // only issues missing from the cache are checked; the results are merged back into the cache
      LongArray invisibleCalculated = new LongArray(needChecking.size());
      // collectMatching is false here so that non-matching ids are collected, which is the form
      // the cache stores.
      myMatchExecutor.executeMatchIssuesSorted(needChecking, user, query, false, overrideSecurity, invisibleCalculated);
      IssueVisibilityCache calcResult = new IssueVisibilityCache(needChecking, invisibleCalculated);
      myCacheAccessor.mergeIssueVisibilityCache(user, query, overrideSecurity, calcResult);
      // This joins the cached invisible ids with the ones just computed.
      invisible = LongCollections.unionSortedUnique(invisibleCached, invisibleCalculated);
    }
    if (collectMatching)
      collector.addAll(new SortedLongListMinusIterator(issuesSorted.iterator(), invisible.iterator()));
    else
      collector.addAll(invisible);
  }

  private LongList splitRequestedIssues(LongList issuesSorted, IssueVisibilityCache cache, LongCollector invisible) {
    LongIterator checkedSorted = cache.getCheckedIterator();
    // When the cache has checked nothing, the whole input list is returned as needing a check.
    if (!checkedSorted.hasNext())
      return issuesSorted;
    // The capacity is only a starting guess of a tenth of the input.
    LongArray needChecking = new LongArray(issuesSorted.size() / 10);
    SortedContainsChecker cached = new SortedContainsChecker(checkedSorted);
    SortedContainsChecker cachedInvisible = new SortedContainsChecker(cache.getInvisibleIterator());
    // This is one pass over the input; both checkers only move forward, so the cost is linear in
    // the input plus the cache.
    for (LongIterator ii : issuesSorted) {
      long issue = ii.value();
      if (cached.contains(issue)) {
        // Checked ids that are visible need no action; only cached-invisible ones are collected.
        if (cachedInvisible.contains(issue))
          invisible.add(issue);
      } else {
        needChecking.add(issue);
      }
    }
    return needChecking;
  }

  interface MatchIssuesExecutor {
    void executeMatchIssuesSorted(@NotNull LongList issues, User user, @Nullable Query query,
      boolean collectMatching, boolean overrideSecurity, LongCollector collector) throws SearchException;
  }

  interface VisibilityCacheAccessor {
    @Nullable
    IssueVisibilityCache getIssueVisibilityCache(User user, Query query, boolean overrideSecurity);

    void mergeIssueVisibilityCache(User user, Query query, boolean overrideSecurity, IssueVisibilityCache cache);
  }

  // Checks membership in a sorted sequence; queries must come in non-decreasing order
  private static class SortedContainsChecker {
    private final LongIterator myIterator;
    /**
     * This holds the current head of the sequence, or Long.MAX_VALUE once it is used up so that
     * the loop in contains stops. For [3,7], contains(5) advances to 7 and returns false, and
     * contains(7) then returns true.
     */
    private long myNext;

    private SortedContainsChecker(LongIterator iterator) {
      myIterator = iterator;
      next();
    }

    public boolean contains(long issue) {
      while (myNext < issue)
        next();
      return myNext == issue;
    }

    private void next() {
      myNext = myIterator.hasNext() ? myIterator.nextValue() : Long.MAX_VALUE;
    }
  }
}
