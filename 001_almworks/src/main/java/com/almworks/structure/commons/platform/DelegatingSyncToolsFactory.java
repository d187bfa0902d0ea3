/*
 * Picks between cluster-wide and node-local synchronization tools once, at construction. On Data
 * Center, general caches and lockers go to a ClusterSyncToolsFactory; otherwise they go to the
 * local factory. Methods that ask for local caches always use the local factory, whatever the
 * deployment.
 */
package com.almworks.structure.commons.platform;

import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;

public class DelegatingSyncToolsFactory implements SyncToolsFactory {

    private final SyncToolsFactory myFactory;
    private final LocalSyncToolsFactory myLocalFactory;

    public DelegatingSyncToolsFactory(CacheManager cacheManager, ClusterLockService clusterLockService) {
        // The local factory is created even on Data Center, because the local-cache methods below
        // use it in every case.
        myLocalFactory = new LocalSyncToolsFactory();
        if (CommonUtil.isDataCenter()) {
            myFactory = new ClusterSyncToolsFactory(cacheManager, clusterLockService);
        } else {
            // Outside Data Center the same instance serves both roles, so all calls share one
            // local factory.
            myFactory = myLocalFactory;
        }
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
        // Stays node-local on Data Center as well, unlike getNonExpiringCache above.
        return myLocalFactory.getNonExpiringLocalCache(name, loader);
    }

    @Override
    public <K, V> Cache<K, V> getLocalCache(String name, LocalCacheSettings<? super K, ? super V> settings, Cache.Loader<K, V> loader) {
        return myLocalFactory.getLocalCache(name, settings, loader);
    }

    @Override
    public <T> Locker<T> getLocker(String name, int lockCacheSize) {
        return myFactory.getLocker(name, lockCacheSize);
    }
}
