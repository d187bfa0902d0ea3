/*
 * Finds which of a sorted set of elements are invisible to a user by combining a per-user
 * LongSetFilterCache with a FilterExecutor that does the real check. Elements the cache has
 * already checked are answered from it, and the rest go to the executor. The executor's result is
 * merged back into the cache through the FilterCacheAccessor, then united with the cached answers
 * before everything reaches the collector.
 */
package com.almworks.jira.structure.cache.access;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CachedMatcher {
  private final FilterCacheAccessor myAccessor;
  private final FilterExecutor myExecutor;

  public CachedMatcher(FilterCacheAccessor accessor, FilterExecutor executor) {
    myAccessor = accessor;
    myExecutor = executor;
  }

  public void matchSorted(LongList elementsSorted, ApplicationUser user, boolean overrideSecurity, LongCollector collector) {
    if (elementsSorted == null || elementsSorted.isEmpty()) {
      return;
    }
    assert elementsSorted.isSorted() : elementsSorted;

    LongSetFilterCache cache = myAccessor.getFilterCache(user, overrideSecurity);
    // With no cache for this user, every element goes to the executor and nothing is stored.
    if (cache == null) {
      myExecutor.executeFilter(elementsSorted, user, overrideSecurity, collector);
      return;
    }

    LongArray invisibleCachedSorted = new LongArray();
    LongList needCheckingSorted = splitRequestedElements(elementsSorted, cache, invisibleCachedSorted);
    // Example: elements 1, 2, 3, 4, with 1 and 2 checked and 2 invisible in the cache, give
    // needChecking 3, 4 and cached invisible 2. If the executor reports 4, the cache gains 3 and 4
    // as checked with 4 invisible, and the collector receives 2, 4.
    LongList invisible = invisibleCachedSorted;
    if (!needCheckingSorted.isEmpty()) {
      LongArray invisibleCalculated = new LongArray(needCheckingSorted.size());
      myExecutor.executeFilter(needCheckingSorted, user, overrideSecurity, invisibleCalculated);
      // FilterExecutor does not promise sorted output, and both the cache constructor and
      // unionSortedUnique need sorted unique input.
      invisibleCalculated.sortUnique();
      LongSetFilterCache calcResult = new LongSetFilterCache(needCheckingSorted, invisibleCalculated);
      myAccessor.mergeFilterCache(user, overrideSecurity, calcResult);
      invisible = LongCollections.unionSortedUnique(invisibleCachedSorted, invisibleCalculated);
    }
    collector.addAll(invisible);
  }

  private LongList splitRequestedElements(LongList elementsSorted, LongSetFilterCache cache, LongCollector invisible) {
    LongIterator checkedSorted = cache.getCheckedIterator();
    if (!checkedSorted.hasNext()) {
      // When nothing has been checked yet, the input list itself is returned as the list to check.
      return elementsSorted;
    }

    // Only a capacity hint: 5000 elements start at 500 slots, capped at 1024.
    LongArray needChecking = new LongArray(Math.min(elementsSorted.size() / 10, 1024));

    SortedContainsChecker cached = new SortedContainsChecker(checkedSorted);
    SortedContainsChecker cachedInvisible = new SortedContainsChecker(cache.getInvisibleIterator());

    for (LongIterator ii : elementsSorted) {
      long elem = ii.value();
      if (!cached.contains(elem)) {
        needChecking.add(elem);
      } else if (cachedInvisible.contains(elem)) {
        invisible.add(elem);
      }
    }
    return needChecking;
  }


  public interface FilterCacheAccessor {
    @Nullable
    LongSetFilterCache getFilterCache(ApplicationUser user, boolean overrideSecurity);
    void mergeFilterCache(ApplicationUser user, boolean overrideSecurity, LongSetFilterCache cache);
  }

  public interface FilterExecutor {
    void executeFilter(@NotNull LongList elementsSorted, ApplicationUser user, boolean overrideSecurity, LongCollector collector);
  }

  /**
   * Tests membership in an ascending iterator in one forward pass. Calls must come with
   * non-decreasing values, as the sorted loop above provides, because passed values are never
   * revisited.
   */
  private static class SortedContainsChecker {
    private final LongIterator myIterator;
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
      // Long.MAX_VALUE after the end stops contains from advancing further.
      myNext = myIterator.hasNext() ? myIterator.nextValue() : Long.MAX_VALUE;
    }
  }
}
