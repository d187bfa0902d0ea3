package com.almworks.structure.pages;

import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.fugue.Option;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * One cache for each Confluence integration, named by a prefix and the integration id, with a loader made for
 * that integration. The caches of the integrations configured at creation are made at once, others on first use.
 */
public class PerInstanceCache<K, V> {
  private final String myNamePrefix;
  private final CacheLoaderFactory<K, V> myLoaderFactory;
  private final SyncToolsFactory mySyncTools;
  private final CommonCacheSettings mySettings;
  private final ConcurrentMap<Integer, Cache<K, V>> myCaches = new ConcurrentHashMap<>();

  public PerInstanceCache(@NotNull String namePrefix, @NotNull CacheLoaderFactory<K, V> loaderFactory,
    @NotNull IntegrationSettingsManager settingsManager, @NotNull SyncToolsFactory syncTools, @NotNull CommonCacheSettings settings)
  {
    myNamePrefix = namePrefix;
    myLoaderFactory = loaderFactory;
    mySyncTools = syncTools;
    mySettings = settings;
    // The caches are made eagerly, so maybeGetCache finds them for configured integrations before
    // anyone has called getCache.
    for (IntegrationSettings integration : settingsManager.getAll()) {
      getCache(integration.getId());
    }
  }

  /**
   * The cache of the integration, made if there is none yet.
   */
  @NotNull
  public Cache<K, V> getCache(int confluenceId) {
    // computeIfAbsent makes at most one cache and one loader per id. The cache name is the prefix
    // plus the id; "pageInfo-" and 3 give "pageInfo-3".
    return myCaches.computeIfAbsent(confluenceId,
      id -> mySyncTools.getCache(myNamePrefix + id, mySettings, myLoaderFactory.create(id)));
  }

  /**
   * The cache of the integration if it has been made, none otherwise.
   */
  @NotNull
  public Option<Cache<K, V>> maybeGetCache(int confluenceId) {
    // This never creates a cache. Nothing in this class removes one, so a cache stays here after
    // its integration is gone.
    return Option.option(myCaches.get(confluenceId));
  }

  public interface CacheLoaderFactory<K, V> {
    @NotNull
    Cache.Loader<K, V> create(int confluenceId);
  }
}
