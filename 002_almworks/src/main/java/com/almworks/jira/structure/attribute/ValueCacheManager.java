/*
 * Keeps attribute values in one item cache shared by all forests, plus one forest cache per forest
 * spec. The forest caches are held in a platform local cache that creates a forest cache on first
 * get and clears it when it is evicted. getForestAccessor and getItemAccessor initialize the
 * requested attribute states, validate them and wrap the result in an accessor; forest attributes
 * stored in the item cache are routed to the shared item cache. getAllCaches and CacheHolder let a
 * cleaner visit every cache's values and drop forest caches that became empty.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.google.common.cache.RemovalCause;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ValueCacheManager {

  private final Cache<ForestSpec, ForestValueCache> myForestCaches;

  private final ItemValueCache myItemCache;

  private final ItemTracker myItemTracker;

  private final ForestService myForestService;

  private final RowManager myRowManager;

  ValueCacheManager(CacheEnv env, ItemTracker itemTracker, ItemResolver itemResolver, ForestService forestService, RowManager rowManager,
    AttributePerformanceTracker performanceTracker, SyncToolsFactory syncToolsFactory, AttributeProcessRegistry attributeProcessRegistry,
                    ValueCacheListener valueCacheListener)
  {
    myItemTracker = itemTracker;
    myForestService = forestService;
    myRowManager = rowManager;

    // The loader builds a new forest cache for a spec on first access. Every forest cache shares
    // the same item tracker, resolver, services, performance tracker and listener.
    myForestCaches = syncToolsFactory.getLocalCache("attributeValues", cacheSettings(env), k -> new ForestValueCache(myItemTracker, itemResolver, myForestService, attributeProcessRegistry, valueCacheListener, myRowManager, performanceTracker,
      k));
    myItemCache = new ItemValueCache(myItemTracker, performanceTracker, attributeProcessRegistry, valueCacheListener);
  }

  /**
   * A negative timeout or entry limit, or a concurrency below 1, leaves that setting at the
   * cache's default.
   */
  private static LocalCacheSettings<ForestSpec, ForestValueCache> cacheSettings(CacheEnv env) {
    LocalCacheSettings<ForestSpec, ForestValueCache> settings = LocalCacheSettings.localCacheSettings();
    if (env.isForestCacheSoft())
      settings.softValues();
    long timeout = env.getForestCacheTimeout();
    if (timeout >= 0)
      settings.expireAfterAccess(timeout, TimeUnit.MILLISECONDS);
    int limit = env.getForestCacheMaximumEntries();
    if (limit >= 0)
      settings.maximumSize(limit);
    int concurrency = env.getForestCacheConcurrency();
    if (concurrency >= 1)
      settings.concurrencyLevel(concurrency);
    return settings
            .removalListener(entry -> {
              // Clears the contents of each removed forest cache that is still present in the
              // notification, whether it was evicted or invalidated.
              ForestValueCache value = entry.getValue();
              if (value != null) {
                assert entry.getCause() != RemovalCause.COLLECTED : entry;
                value.clear();
              }
            });
  }

  public List<CacheHolder> getAllCaches() {
    // Only keys still present are mapped, because getValueCache would otherwise load a fresh,
    // empty forest cache for an evicted spec. The item cache comes first in the list.
    Stream<ForestValueCache> forestCaches = myForestCaches.getKeys().stream()
            .filter(spec -> spec != null && myForestCaches.containsKey(spec))
            .map(this::getValueCache);
    return Stream.concat(Stream.of(myItemCache), forestCaches)
      .map(CacheHolder::new)
      .collect(Collectors.toList());
  }

  public void clear() {
    // Invalidating all forest caches also clears each one through the removal listener.
    myForestCaches.invalidateAll();
    myItemCache.clear();
  }

  public void clearForUser(@NotNull String userKey) {
    Set<ForestSpec> keysToInvalidate = new HashSet<>();
    myForestCaches.getKeys().forEach(spec -> {
      if (spec == null)
        return;
      // A forest cache is dropped whole only if its spec is secured or transformed and belongs to
      // this user; every other cache only loses this user's entries. Example: a secured spec with
      // user key u1 is invalidated by clearForUser(u1), but clearForUser(u2) only clears inside
      // it. Keys are collected first and invalidated after the iteration.
      if (!spec.isSecured() && !spec.isTransformed() || !Objects.equals(userKey, spec.getUserKey())) {
        if (myForestCaches.containsKey(spec)) {
          ForestValueCache valueCache = getValueCache(spec);
          valueCache.clearForUser(userKey);
        }
      } else {
        keysToInvalidate.add(spec);
      }
    });
    keysToInvalidate.forEach(myForestCaches::invalidate);
    myItemCache.clearForUser(userKey);
  }

  @NotNull
  public ForestCacheAccessor getForestAccessor(@NotNull ForestSpec spec,
    List<AttributeLoaderInfo<?>> forestAttributes,
    @NotNull AttributeKeyProvider keyProvider,
    @NotNull AttributeProcess attributeProcess)
    throws StructureException, AttributeProcessException {
    // Loads the forest cache if it is absent.
    ForestValueCache cache = getValueCache(spec);
    // Each attribute's state is created in the item cache when it is stored there, otherwise in
    // this forest cache.
    cache.initCaches(forestAttributes, (info, stateInitializer) -> {
      boolean itemBased = info.isStoredInItemCache();
      if(itemBased) {
        return myItemCache.getAndInitAttributeState(info, keyProvider, stateInitializer, attributeProcess);
      }
      return cache.getAndInitAttributeState(info, keyProvider, stateInitializer, attributeProcess);
    }, keyProvider, attributeProcess);
    // The invalidator looks up row-based states in the forest cache and item-based states in the
    // item cache, casting each to its kind.
    DependencyTrailInvalidatorForRowCache trailInvalidator = new DependencyTrailInvalidatorForRowCache(key -> (CachedAttributeState.RowBased) cache.getAttributeState(key, attributeProcess), key -> (CachedAttributeState.ItemBased) myItemCache.getAttributeState(key, attributeProcess), forestAttributes, keyProvider);
    CacheSnapshotState snapshot = cache.validate(trailInvalidator, attributeProcess);
    // A null snapshot from validate becomes a checked StructureException for the caller.
    if (snapshot == null)
      throw StructureErrors.GENERIC_ERROR.withMessage("cannot build coherent cache for " + spec);
    return new SnapshotCacheAccessor(cache, attributeProcess, forestAttributes, snapshot, keyProvider);
  }

  private ForestValueCache getValueCache(@NotNull ForestSpec spec) {
    try {
      return myForestCaches.get(spec);
    } catch (Cache.LoadException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @NotNull
  public ItemCacheAccessor getItemAccessor(List<AttributeLoaderInfo<?>> itemAttributes,
    @NotNull AttributeKeyProvider keyProvider,
    @NotNull AttributeProcess attributeProcess) throws AttributeProcessException {
    // Every attribute here must be item-based; the assertion checks this only when assertions are
    // enabled.
    myItemCache.initCaches(itemAttributes, (info, stateInitializer) -> {
      assert info.isStoredInItemCache() : info;
      return myItemCache.getAndInitAttributeState(info, keyProvider, stateInitializer, attributeProcess);
    }, keyProvider, attributeProcess);
    ItemValidationMeta meta = myItemCache.validate(attributeProcess);
    // Built from the cache sequence version returned by validate, and run over the attributes
    // before the accessor is returned.
    DependencyTrailInvalidatorForItemCache trailInvalidator = new DependencyTrailInvalidatorForItemCache(meta.getCacheSequence().getVersion(), key -> (CachedAttributeState.ItemBased) myItemCache.getAttributeState(key, attributeProcess), keyProvider);
    trailInvalidator.process(itemAttributes);
    return new SimpleItemCacheAccessor(myItemCache, attributeProcess, itemAttributes, meta, keyProvider);
  }

  /**
   * Inner class, so tryRemove can reach myForestCaches.
   */
  public class CacheHolder {
    private final BaseValueCache<?, ?> myCache;

    public CacheHolder(BaseValueCache<?, ?> cache) {
      myCache = cache;
    }

    public void visitCachedValues(Function<AttributeSpec<?>, CachedValueVisitor> visitorFactory, AttributeProcess attributeProcess)
      throws AttributeProcessException {
      myCache.visitCachedValues(visitorFactory, attributeProcess);
    }

    /**
     * Only forest caches are removed, by invalidating their spec, which also clears them through
     * the removal listener; the item cache is never dropped.
     */
    public void tryRemove() {
      if (myCache instanceof ForestValueCache) {
        ForestSpec forestSpec = ((ForestValueCache) myCache).getForestSpec();
        myForestCaches.invalidate(forestSpec);
      }
    }
  }
}
