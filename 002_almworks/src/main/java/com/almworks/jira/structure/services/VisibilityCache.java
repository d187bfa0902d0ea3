/*
 * Caches one LongSetFilterCache per user key, where the key comes from
 * PermissionsCache.getFilterCacheKey of the user and the security-override flag. Each entry
 * remembers the item tracker version it was last brought up to. On read, it asks the tracker for
 * changes since that version. A total update resets the entry, and a partial one excludes the ids
 * that extractIDs collects: issue ids in ForIssues, row ids found through RowManager in ForRows.
 * Matchers add results through mergeCache, which creates entries on demand; with no tracker,
 * entries are never invalidated.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VisibilityCache implements CachedMatcher.FilterCacheAccessor {
  private final ConcurrentMap<String, UserVisibilityCache> myUserCache;
  @Nullable
  private final ItemTracker myItemTracker;

  public VisibilityCache(@Nullable ItemTracker itemTracker, int usersInitialSize, int concurrencyLevel) {
    myItemTracker = itemTracker;
    // 0.75 is the load factor; the initial size and concurrency level come from the caller.
    myUserCache = new ConcurrentHashMap<>(usersInitialSize, 0.75f, concurrencyLevel);
  }

  /**
   * Subclasses add to ids the long ids that must be dropped from cached sets when the given items
   * change.
   */
  protected abstract void extractIDs(Collection<ItemIdentity> items, LongCollector ids);

  @Override
  @Nullable
  public LongSetFilterCache getFilterCache(ApplicationUser user, boolean overrideSecurity) {
    return getCache(PermissionsCache.getFilterCacheKey(user, overrideSecurity));
  }

  @Override
  public void mergeFilterCache(ApplicationUser user, boolean overrideSecurity, LongSetFilterCache merged) {
    mergeCache(PermissionsCache.getFilterCacheKey(user, overrideSecurity), merged);
  }

  public LongSetFilterCache getCache(@NotNull String userKey) {
    UserVisibilityCache uvc = myUserCache.get(userKey);
    // A user with no entry gets a new empty cache that is not stored, so only mergeCache creates
    // entries.
    if (uvc == null) {
      return new LongSetFilterCache();
    }
    return uvc.update();
  }

  public void mergeCache(@NotNull String userKey, LongSetFilterCache merged) {
    UserVisibilityCache cache = myUserCache.get(userKey);
    // If another thread stores an entry between get and putIfAbsent, its entry is used, so this
    // merge lands in the entry that stays in the map.
    if (cache == null) {
      cache = new UserVisibilityCache();
      UserVisibilityCache concurrentlyPutCache = myUserCache.putIfAbsent(userKey, cache);
      if (concurrentlyPutCache != null) cache = concurrentlyPutCache;
    }

    cache.merge(merged);
  }

  public void clear() {
    myUserCache.clear();
  }

  public void clear(ApplicationUser user) {
    // Removes only the key built with overrideSecurity false; the same user's override-security
    // entry stays.
    myUserCache.remove(PermissionsCache.getFilterCacheKey(user, false));
  }

  private class UserVisibilityCache {
    private LongSetFilterCache myCache = new LongSetFilterCache();
    /**
     * Starts from the tracker's version at the moment the entry is created, so changes before that
     * do not count as updates.
     */
    private DataVersion myItemsVersion = (myItemTracker == null) ? DataVersion.ZERO : myItemTracker.getCurrentVersion();

    public synchronized LongSetFilterCache update() {
      ItemVersionUpdate update = myItemTracker == null ? null : myItemTracker.getUpdate(myItemsVersion);
      if (update == null || update.isEmptyUpdate())
        return myCache;

      if (update.isTotalUpdate()) {
        myCache = new LongSetFilterCache();
      } else {
        final Collection<ItemIdentity> items = update.getAffectedItems();
        // Initial capacity is the item count, capped at 64.
        final LongArray ids = new LongArray(Math.min(64, items.size()));
        extractIDs(items, ids);
        // The collected ids are sorted and freed of duplicates before being excluded.
        ids.sortUnique();
        myCache = myCache.exclude(ids);
      }
      // The version moves forward only after the cache has been adjusted, and both happen inside
      // this synchronized method.
      myItemsVersion = update.getVersion();
      return myCache;
    }

    public synchronized void merge(LongSetFilterCache merged) {
      // Synchronized on the same entry as update, so a merge and an invalidation never interleave.
      myCache = myCache.merge(merged);
    }
  }

  public static class ForIssues extends VisibilityCache {
    public ForIssues(ItemTracker itemTracker, int usersInitialSize, int concurrencyLevel) {
      super(itemTracker, usersInitialSize, concurrencyLevel);
    }

    @Override
    protected void extractIDs(Collection<ItemIdentity> items, LongCollector ids) {
      // Items that are not issues add nothing.
      for (ItemIdentity item : items)
        if (CoreIdentities.isIssue(item))
          ids.add(item.getLongId());
    }
  }

  public static class ForRows extends VisibilityCache {
    private final RowManager myRowManager;

    public ForRows(@NotNull ItemTracker itemTracker, @NotNull RowManager rowManager, int usersInitialSize,
      int concurrencyLevel) {
      super(itemTracker, usersInitialSize, concurrencyLevel);
      myRowManager = rowManager;
    }

    @Override
    protected void extractIDs(Collection<ItemIdentity> items, LongCollector ids) {
      // One item may map to several rows, and the id of each one is added.
      for (ItemIdentity item : items)
        for (LongIterator iterator : myRowManager.findRows(item))
          ids.add(iterator.value());
    }
  }
}
