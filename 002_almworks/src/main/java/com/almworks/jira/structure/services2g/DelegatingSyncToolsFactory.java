/*
 * Chooses between cluster and local implementations once, at construction. On Data Center, shared
 * caches and locks come from a ClusterSyncToolsFactory; otherwise they come from the same
 * LocalSyncToolsFactory that serves local caches. Local cache requests always go to the local
 * factory, so the cluster factory's assertions against local use are never hit through this class.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api2g.platform.Cache;
import com.almworks.jira.structure.api2g.platform.CommonCacheSettings;
import com.almworks.jira.structure.api2g.platform.LocalCacheSettings;
import com.almworks.jira.structure.api2g.platform.Locker;
import com.almworks.jira.structure.api2g.platform.SyncToolsFactory;
import com.almworks.jira.structure.util.Util;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;

public class DelegatingSyncToolsFactory implements SyncToolsFactory {
  private final SyncToolsFactory myFactory;
  /**
   * Created even on Data Center, because local caches are always served from it.
   */
  private final LocalSyncToolsFactory myLocalFactory = new LocalSyncToolsFactory();

  public DelegatingSyncToolsFactory(CacheManager cacheManager, ClusterLockService clusterLockService) {
    // The choice is made once here and stays fixed for this object's lifetime.
    if (Util.isDataCenter())
      myFactory = new ClusterSyncToolsFactory(cacheManager, clusterLockService);
    else
      myFactory = myLocalFactory;
  }

  @Override
  public <K, T> Cache<K, T> getCache(String name, CommonCacheSettings settings, Cache.Loader<K, T> loader) {
    return myFactory.getCache(name, settings, loader);
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringCache(String name, Cache.Loader<K, V> loader) {
    return myFactory.getNonExpiringCache(name, loader);
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringLocalCache(String name, Cache.Loader<K, V> loader) {
    return myLocalFactory.getNonExpiringLocalCache(name, loader);
  }

  @Override
  public <K, V> Cache<K, V> getLocalCache(String name, LocalCacheSettings<? super K, ? super V> settings,
      Cache.Loader<K, V> loader)
  {
    return myLocalFactory.getLocalCache(name, settings, loader);
  }

  @Override
  public <T> Locker<T> getLocker(String name, int lockCacheSize) {
    return myFactory.getLocker(name, lockCacheSize);
  }
}
