package com.almworks.jira.structure.services;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.atlassian.jira.issue.IssueManager;

import org.jetbrains.annotations.NotNull;

/**
 * Issue to project resolver which stops doing requests if it's too expensive to do them
 */
public class BackingOutBulkProjectResolver extends BasicIssueProjectCachingResolver {
  /**
   * This caps how many issues not yet in the cache may be looked up in one call.
   */
  private final int myMaxLookup;
  private final LongList myFallback;

  /**
   * @param issueManager the issue manager
   * @param maxLookup max number of new issues to resolve
   * @param fallback result to return when max lookup is exceeded
   */
  public BackingOutBulkProjectResolver(IssueManager issueManager, int maxLookup, LongList fallback) {
    super(issueManager);
    myMaxLookup = maxLookup;
    myFallback = fallback;
  }

  @NotNull
  @Override
  public synchronized LongList getUniqueProjectIdList(LongList issues) {
    // The whole call gives up and returns the fallback list. No partial result is built.
    if (isTooLargeForLookup(issues)) {
      return myFallback;
    } else {
      return super.getUniqueProjectIdList(issues);
    }
  }

  private boolean isTooLargeForLookup(LongList issues) {
    // A list of at most maxLookup issues always gets a lookup, even if none of them are cached.
    if (issues == null || issues.size() <= myMaxLookup) {
      return false;
    } else if (myIssueProjectMap.isEmpty()) {
      return true;
    } else {
      int count = 0;
      for (LongIterator ii : issues) {
        if (!myIssueProjectMap.containsKey(ii.value())) {
          count++;
          // The loop stops as soon as the limit is passed. With a limit of 100, the 101st uncached
          // issue ends it.
          if (count > myMaxLookup) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
