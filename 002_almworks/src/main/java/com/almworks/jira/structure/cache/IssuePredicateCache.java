/*
 * Base for issue visibility caches. It normalises the issues to check, hands them to a
 * CachedMatcher and counts calls, issues and misses in StatCounters keyed by the subclass's enum
 * S. The matcher answers from its cache where it can and falls back to a FilterExecutor.
 * Subclasses supply that executor by extending the inner IssueFilterExecutor, which records misses
 * in the same counters and does the actual check in executeFilter0.
 */
package com.almworks.jira.structure.cache;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cache.access.CachedMatcher;
import com.almworks.jira.structure.util.StatCounters;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for filter predicates cache, that receives the elements to check for visibility, passes them to a {@link CachedMatcher}
 * and collects the invisible elements.
 */
public abstract class IssuePredicateCache<S extends Enum<S>> extends AbstractShortTermCache {
  private static final Logger logger = LoggerFactory.getLogger(IssuePredicateCache.class);

  protected static final int USERS_INITIAL_SIZE = 1000;
  protected static final int CONCURRENCY_LEVEL = 200;

  protected final StatCounters<S> myStats;

  protected IssuePredicateCache(@NotNull Class<S> statClass) {
    myStats = new StatCounters<>(statClass);
  }


  protected void collectInvisibleIssues0(LongIterable issues, ApplicationUser user, boolean overrideSecurity, LongCollector invisibleIssuesCollector,
                                         CachedMatcher matcher, S callsStat, S issuesStat, String debugName) {
    // Runs first so that a cache whose time has expired is flushed before this lookup reads it.
    maybeClear();

    LongArray issuesSorted = new LongArray();
    // use the list-specific addAll when possible
    if (issues instanceof LongList)
      issuesSorted.addAll((LongList)issues);
    else
      issuesSorted.addAll(issues);
    // matchSorted asserts sorted input. Removing duplicates also fixes the counted size: issues 5,
    // 3, 5 become 3, 5 and add 2 to issuesStat.
    issuesSorted.sortUnique();

    boolean debug = logger.isDebugEnabled();

    // The clock is read only when debug logging is on; the log shows "!" instead of the user name
    // when security is overridden.
    long start = debug ? System.nanoTime() : 0;
    myStats.count(callsStat);
    myStats.count(issuesStat, issuesSorted.size());
    matcher.matchSorted(issuesSorted, user, overrideSecurity, invisibleIssuesCollector);
    if (debug) {
      long finish = System.nanoTime();
      logger.debug("\n+++++++ " + debugName + " ==> " + (finish - start) / 1000000 + "ms <== issues:" + issuesSorted.size() + " user:" + (overrideSecurity ? "!" : StructureUtil.username(user)));
    }
  }


  /**
   * Non-static, so every executor writes to the enclosing cache's myStats.
   */
  public abstract class IssueFilterExecutor implements CachedMatcher.FilterExecutor {
    private final S myMissesStat;
    private final S myMissedIssuesStat;

    public IssueFilterExecutor(S missesStat, S missedIssuesStat) {
      myMissesStat = missesStat;
      myMissedIssuesStat = missedIssuesStat;
    }

    public void executeFilter(@NotNull LongList elementsSorted, ApplicationUser user, boolean overrideSecurity, LongCollector collector) {
      myStats.count(myMissesStat);
      myStats.count(myMissedIssuesStat, elementsSorted.size());

      try {
        // CachedMatcher calls this with the issues it had no cached answer for, or with all of
        // them when the user has no cache.
        executeFilter0(elementsSorted, user, overrideSecurity, collector);
      } catch (SearchException e) {
        logger.error("cannot check " + elementsSorted.size() + " issues for user " + user + (overrideSecurity ? "[overrideSecurity]" : "") + ", assuming all invisible", e);
        // when JIRA returns search error, we assume all-invisible to prevent permission leakage
        collector.addAll(elementsSorted);
      }
    }

    protected abstract void executeFilter0(@NotNull LongList elementsSorted, ApplicationUser user, boolean overrideSecurity, LongCollector collector) throws SearchException;
  }
}
