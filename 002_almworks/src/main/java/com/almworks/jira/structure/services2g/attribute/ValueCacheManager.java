/*
 * Keeps one value cache per forest spec in a local platform cache, creating each entry on first
 * access, and hands out snapshot accessors for requests. getAccessor loads or reuses the cache for
 * a spec, validates it and wraps the resulting snapshot together with the shared counters. A spec
 * whose validation yields no snapshot gets no accessor. Soft values, expiry, size and concurrency
 * settings come from the environment, and a removal listener clears caches as they are removed.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.google.common.cache.RemovalCause;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ValueCacheManager {
  private final Cache<ForestSpec, ForestValueCache> myForestCaches;
  private final ItemTracker myItemTracker;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final CacheCounters myCounters;
  private final CacheEnv myEnv;

  ValueCacheManager(CacheEnv env, ItemTracker itemTracker, ForestService forestService, RowManager rowManager,
    CacheCounters counters, SyncToolsFactory syncToolsFactory)
  {
    myEnv = env;
    myItemTracker = itemTracker;
    myForestService = forestService;
    myRowManager = rowManager;
    myCounters = counters;
    // The loader runs on a miss, so any get for an unseen spec builds a fresh ForestValueCache
    // sharing the same tracker, services and counters.
    myForestCaches = syncToolsFactory.getLocalCache("attributeValues", cacheSettings(env), new Cache.Loader<ForestSpec, ForestValueCache>() {
      @Override
      @NotNull
      public ForestValueCache load(@NotNull ForestSpec key) {
        return new ForestValueCache(myEnv, myItemTracker, myForestService, myRowManager, myCounters, key);
      }
    });
  }

  private static LocalCacheSettings<ForestSpec, ForestValueCache> cacheSettings(CacheEnv env) {
    LocalCacheSettings<ForestSpec, ForestValueCache> settings = LocalCacheSettings.localCacheSettings();
    // A negative timeout or limit, or a concurrency below 1, leaves that setting unset; a timeout
    // of -1, for example, turns off expiry after access.
    if (env.isForestCacheSoft())
      //noinspection unchecked
      settings.softValues();
    long timeout = env.getForestCacheTimeout();
    if (timeout >= 0) settings.expireAfterAccess(timeout, TimeUnit.MILLISECONDS);
    int limit = env.getForestCacheMaximumEntries();
    if (limit >= 0) settings.maximumSize(limit);
    int concurrency = env.getForestCacheConcurrency();
    if (concurrency >= 1) settings.concurrencyLevel(concurrency);
    return settings.removalListener(new LocalCacheSettings.RemovalListener<ForestSpec, ForestValueCache>() {
      @Override
      public void onRemove(LocalCacheSettings.RemoveEvent<ForestSpec, ForestValueCache> entry) {
        ForestValueCache value = entry.getValue();
        // A removed entry that still has a value is cleared, which empties the cache object even
        // if something still references it.
        if (value != null) {
          assert entry.getCause() != RemovalCause.COLLECTED : entry;
          value.clear();
        }
      }
    });
  }

  public void clear() {
    // Drops every per-forest cache, so the next access for a spec loads a new one.
    myForestCaches.invalidateAll();
  }

  @Nullable
  public CacheAccessor getAccessor(@Nullable ForestSpec spec) throws StructureException {
    if (spec == null)
      return null;
    ForestValueCache cache = getValueCache(spec);
    // A null snapshot from validate means the caller gets null instead of an accessor.
    CacheSnapshotState snapshot = cache.validate();
    if (snapshot == null)
      return null;
    // Each call builds a new accessor with its own request-local matrix, so values stored there
    // are not shared between callers.
    return new SnapshotCacheAccessor(cache, snapshot, myCounters);
  }

  public void validate(@NotNull ForestSpec spec) throws StructureException {
    // Loads the cache for the spec if it is absent, validates it and discards the snapshot.
    getValueCache(spec).validate();
  }

  void collectStats(ValueCacheStats stats) {
    stats.setCacheManagerHash(System.identityHashCode(this));
    for (ForestSpec spec : myForestCaches.getKeys()) {
      if (spec == null) continue;
      // Checking containsKey first avoids loading a new empty cache through getValueCache for a
      // key dropped after getKeys was read.
      if (myForestCaches.containsKey(spec))
        stats.addForestStats(spec, getValueCache(spec).collectStats());
    }
  }

  private ForestValueCache getValueCache(@NotNull ForestSpec spec) {
    try {
      return myForestCaches.get(spec);
    } catch (Cache.LoadException e) {
      // Load failures are wrapped in the unchecked StructureRuntimeException, so callers of
      // getValueCache handle no checked exception.
      throw new StructureRuntimeException(e);
    }
  }
}
