/*
 * Keeps, for each filter key, a LongSetFilterCache of earlier visibility results together with the
 * ItemTracker version it reflects. Reads go through getCache, which first brings the entry up to
 * date. A full tracker update drops the entry, and a partial update removes only the ids tied to
 * the affected items, which subclasses compute as issue ids or as the rows holding each item.
 * Writes go through mergeCache, which creates the entry on first use. Each entry is updated and
 * merged under its own lock, while the map itself is concurrent.
 */
package com.almworks.jira.structure.cache.access;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.LongConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VisibilityCache implements CachedMatcher.FilterCacheAccessor {
    /**
     * The map is keyed by the PermissionsCache filter key, which is built from the user and the
     * override flag.
     */
    private final ConcurrentMap<String, UserVisibilityCache> myUserCache;
    @Nullable
    private final ItemTracker myItemTracker;

    public VisibilityCache(@Nullable ItemTracker itemTracker, int usersInitialSize, int concurrencyLevel) {
        myItemTracker = itemTracker;
        myUserCache = new ConcurrentHashMap<>(usersInitialSize, 0.75f, concurrencyLevel);
    }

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

    /**
     * An unknown key gets a fresh empty cache that is not stored; only mergeCache adds entries.
     */
    public LongSetFilterCache getCache(@NotNull String userKey) {
        UserVisibilityCache uvc = myUserCache.get(userKey);
        if (uvc == null)
            return new LongSetFilterCache();
        return uvc.update();
    }

    public void mergeCache(@NotNull String userKey, LongSetFilterCache merged) {
        UserVisibilityCache cache = myUserCache.get(userKey);
        // putIfAbsent settles a race between two threads creating the same entry. The thread that
        // loses merges into the winner's object, so neither merge is dropped.
        if (cache == null) {
            cache = new UserVisibilityCache();
            UserVisibilityCache concurrentlyPutCache = myUserCache.putIfAbsent(userKey, cache);
            if (concurrentlyPutCache != null) {
                cache = concurrentlyPutCache;
            }
        }
        cache.merge(merged);
    }

    public void clear() {
        myUserCache.clear();
    }

    public void clear(String userKey) {
        // Only the non-override entry for this user key is removed.
        myUserCache.remove(PermissionsCache.getFilterCacheKey(userKey, false));
    }

    private class UserVisibilityCache {
        private LongSetFilterCache myCache;
        /**
         * This is the tracker version up to which myCache has been reconciled. A new entry starts
         * at the current version, or at ZERO when there is no tracker.
         */
        private DataVersion myItemsVersion;

        private UserVisibilityCache() {
            myCache = new LongSetFilterCache();
            myItemsVersion = myItemTracker == null ? DataVersion.ZERO : myItemTracker.getCurrentVersion();
        }

        public synchronized LongSetFilterCache update() {
            ItemVersionUpdate update = myItemTracker == null ? null : myItemTracker.getUpdate(myItemsVersion);
            if (update == null || update.isEmpty())
                return myCache; // no updates, all right
            if (update.isFull()) {
                myCache = new LongSetFilterCache();
            } else {
                Collection<ItemIdentity> items = update.getAffectedItems();
                // The initial capacity is capped at 64, and the array grows as needed, for example
                // when one item sits in many rows.
                LongArray ids = new LongArray(Math.min(64, items.size()));
                extractIDs(items, ids);
                // exclude receives ascending, unique ids.
                ids.sortUnique();
                myCache = myCache.exclude(ids);
            }
            // The version moves forward only after the update is applied, so the next call asks
            // only for later changes.
            myItemsVersion = update.getVersion();
            return myCache;
        }

        public synchronized void merge(LongSetFilterCache merged) {
            myCache = myCache.merge(merged);
        }
    }

    public static class ForIssues extends VisibilityCache {
        public ForIssues(ItemTracker itemTracker, int usersInitialSize, int concurrencyLevel) {
            super(itemTracker, usersInitialSize, concurrencyLevel);
        }

        @Override
        protected void extractIDs(Collection<ItemIdentity> items, LongCollector ids) {
            // Only issue identities yield ids; other item types are skipped.
            for (ItemIdentity item : items) {
                if(CoreIdentities.isIssue(item))
                    ids.add(item.getLongId());
            }
        }
    }
    public static class ForRows extends VisibilityCache {
        private final RowManager myRowManager;

        public ForRows(@NotNull ItemTracker itemTracker, @NotNull RowManager rowManager, int usersInitialSize, int concurrencyLevel) {
            super(itemTracker, usersInitialSize, concurrencyLevel);
            myRowManager = rowManager;
        }

        @Override
        protected void extractIDs(Collection<ItemIdentity> items, LongCollector ids) {
            for (ItemIdentity item : items) {
                // Every row holding a changed item is dropped. The LongConsumer cast tells the
                // method reference which type to take when calling findRows.
                myRowManager.findRows(item, (LongConsumer) ids::add);
            }
        }
    }
}
