/*
 * Supplies caches and locks that work across a cluster by pairing a shared Atlassian cache with a
 * per-node Guava cache. The shared cache stores only a Boolean marker per key, while the real
 * values are loaded and kept locally. A local value counts as valid only while its key's marker is
 * present in the shared cache, so removing the marker invalidates it. getCache hands out one
 * lazily built instance per name, and the first use of that instance creates both caches plus a
 * tracer from the current env and tracer factory. Locks are cluster locks looked up by a name
 * built from the locker name and the id.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.platform.Cache;
import com.almworks.jira.structure.api2g.platform.CommonCacheSettings;
import com.almworks.jira.structure.api2g.platform.LocalCacheSettings;
import com.almworks.jira.structure.api2g.platform.Locker;
import com.almworks.jira.structure.api2g.platform.StructureLockingException;
import com.almworks.jira.structure.api2g.platform.SyncToolsFactory;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.La2;
import com.almworks.jira.structure.util.StrongLazyReference;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheException;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSyncToolsFactory implements SyncToolsFactory {

  /**
   * Used in place of a timeout of 0 in withLock, giving a 65000 ms wait.
   */
  private static final long DEFAULT_LOCK_TIMEOUT = 65000;
  private final CacheManager myCacheManager;
  private final ClusterLockService myClusterLockService;

  /**
   * Volatile because the lazy cache creation reads these fields on whichever thread first uses a
   * cache, possibly after a setter ran on another thread. A setter therefore affects only caches
   * whose lazy creation has not yet happened.
   */
  private volatile CacheConcurrentInvalidateLoadBugWorkaround.Env myCacheEnv;
  private volatile La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, AtlassianCacheAdapter.Tracer> myTracerFactory;
  /**
   * Keyed by the unprefixed name and guarded by synchronizing on the map itself. Weak references
   * let a cache nobody holds be collected, after which the next request for that name builds a new
   * one. Entries are never removed; only their referents are cleared.
   */
  private final Map<String, WeakReference<Cache<?, ?>>> myCacheMap = new HashMap<String, WeakReference<Cache<?, ?>>>();

  public ClusterSyncToolsFactory(CacheManager cacheManager, ClusterLockService clusterLockService) {
    myCacheManager = cacheManager;
    myClusterLockService = clusterLockService;
    myCacheEnv = new CacheConcurrentInvalidateLoadBugWorkaround.Env();
    myTracerFactory = new La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, AtlassianCacheAdapter.Tracer>() {
      @Override
      public AtlassianCacheAdapter.Tracer la(CacheConcurrentInvalidateLoadBugWorkaround.Env env, String cacheDesc) {
        return new AtlassianCacheAdapter.Tracer(env, cacheDesc);
      }
    };
  }

  void setCacheEnv(CacheConcurrentInvalidateLoadBugWorkaround.Env cacheEnv) {
    myCacheEnv = cacheEnv;
  }

  void setCacheTracerFactory(
    La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, AtlassianCacheAdapter.Tracer> tracerFactory)
  {
    myTracerFactory = tracerFactory;
  }

  /**
   * The assertions run only when assertions are enabled. They require that URL encoding leaves the
   * full name unchanged and that it contains no '#' or '?'.
   */
  private static String getCacheName(String name) {
    String cacheName = "com.almworks.jira.structure." + name;
    assert cacheName.equals(StructureUtil.encodeURL(cacheName));
    assert !cacheName.contains("#") && !cacheName.contains("?");
    return cacheName;
  }

  @Override
  public <K,V> Cache<K,V> getCache(final String name, @Nullable CommonCacheSettings settings,
    final Cache.Loader<K,V> loader)
  {
    // While a cache for this name is still reachable, later calls get it as is and their own
    // settings and loader are ignored. The unchecked cast assumes every caller uses the same key
    // and value types for a name.
    synchronized (myCacheMap) {
      WeakReference<Cache<?, ?>> cacheRef = myCacheMap.get(name);
      Cache<K, V> cache = cacheRef != null ? (Cache<K, V>) cacheRef.get() : null;
      if (cache != null)
        return cache;
      // Building is cheap here, so the lock is held only briefly: the lazy wrapper defers creating
      // the Atlassian and Guava caches until first use.
      cache = getCacheNotSync(name, settings, loader);
      myCacheMap.put(name, new WeakReference<Cache<?, ?>>(cache));
      return cache;
    }
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringCache(String name, Cache.Loader<K, V> loader) {
    return getCache(name, null, loader);
  }

  private <K,V> Cache<K, V> getCacheNotSync(final String name, @Nullable CommonCacheSettings settings, final Cache.Loader<K, V> loader) {
    final String remoteCacheName = getCacheName(name);
    return new LazilyCreatedCache<K, V>(new StrongLazyReference<Cache<K, V>>() {
      @Override
      protected Cache<K, V> load() {
        // The remote cache holds only markers. Its loader returns TRUE for any key, so a get on it
        // re-inserts the marker for that key.
        final com.atlassian.cache.Cache<K, Boolean> remoteCache = myCacheManager
          .getCache(remoteCacheName, new AtlassianCacheLoaderAdapter<K>(), toAtlassianSettings(settings));
        // The local Guava cache has no size or expiry limits of its own. Settings apply only to
        // the remote marker cache, and an evicted or expired marker makes the next get reload the
        // local value.
        final LoadingCache<K, V> localCache = CacheBuilder.newBuilder()
          .build(new CacheLoader<K, V>() {
            @Override
            public V load(@NotNull K key) throws Exception {
              return loader.load(key);
            }
          });
        AtlassianCacheAdapter.Tracer tracer = myTracerFactory.la(myCacheEnv, "ccache:" + name);
        return new AtlassianCacheAdapter<K, V>(remoteCache, localCache, loader, name, myCacheEnv, tracer);
      }
    });
  }

  /**
   * Only positive values are applied: a timeout of 0 or a null unit sets no expiry, and a max size
   * of 0 sets no limit. Null settings give the builder's defaults. For example, timeout 10 with
   * MINUTES and max size 0 yields only expireAfterAccess(10, MINUTES).
   */
  private CacheSettings toAtlassianSettings(CommonCacheSettings settings) {
    CacheSettingsBuilder cacheSettingsBuilder = new CacheSettingsBuilder();
    if (settings != null) {
      long timeout = settings.getExpireTimeout();
      TimeUnit unit = settings.getExpireTimeUnit();
      if (unit != null && timeout > 0)
        cacheSettingsBuilder.expireAfterAccess(timeout, unit);
      int maxSize = settings.getMaxSize();
      if (maxSize > 0)
        cacheSettingsBuilder.maxEntries(maxSize);
    }
    return cacheSettingsBuilder.build();
  }

  /**
   * <b>Attention!</b> This method should never be used with the cluster-enabled sync tools factory.
   */
  @Override
  public <K, V> Cache<K, V> getNonExpiringLocalCache(String name, Cache.Loader<K, V> loader) {
    assert false: "Use LocalSyncToolsFactory - ClusterSyncToolsFactory does not work around the concurrent" +
        " load-invalidate bug!";
    // With assertions disabled, this falls back to an ordinary cluster cache.
    return getCache(name, null, loader);
  }

  /**
   * <b>Attention!</b> This method should never be used with the cluster-enabled sync tools factory.
   */
  @Override
  public <K, V> Cache<K, V> getLocalCache(String name, LocalCacheSettings<? super K, ? super V> settings,
      Cache.Loader<K, V> loader)
  {
    assert false: "Use LocalSyncToolsFactory - ClusterSyncToolsFactory does not work around the concurrent" +
        " load-invalidate bug! Moreover, some of the settings (" + settings + ") may be ignored.";
    // From these settings, only the expiry and max size that toAtlassianSettings reads take
    // effect.
    return getCache(name, settings, loader);
  }

  /**
   * Delegates to the cache manager's flushCaches, which is not limited to the caches recorded in
   * myCacheMap.
   */
  void flushAllCaches() {
    myCacheManager.flushCaches();
  }

  @Override
  public <T> Locker<T> getLocker(String name, int lockCacheSize) {
    // Each call returns a new adapter. Adapters with the same name still share locks, because
    // withLock looks the lock up by name on every call.
    return new AtlassianLockAdapter<T>(name);
  }

  private class AtlassianLockAdapter<T> implements Locker<T> {
    private final String myName;

    private AtlassianLockAdapter(String name) {
      myName = name;
    }

    @Override
    public <R, E extends Exception> R withLock(@Nullable T id, CallableE<R, E> callable) throws E,
      StructureLockingException
    {
      return withLock(id, 0, callable);
    }

    @Override
    public <R, E extends Exception> R withLock(@Nullable T id, long timeoutMillis, CallableE<R, E> callable)
      throws E, StructureLockingException
    {
      ClusterLock lockForName = myClusterLockService.getLockForName(getLockName(id));
      // A timeout of 0 becomes DEFAULT_LOCK_TIMEOUT, a negative value tries once without waiting,
      // and a positive value waits up to that many milliseconds. For example, -1 while the lock is
      // held elsewhere fails at once.
      if (timeoutMillis == 0)
        timeoutMillis = DEFAULT_LOCK_TIMEOUT;
      try {
        if (!(timeoutMillis <= 0 ? lockForName.tryLock() : lockForName.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)))
          throw new StructureLockingException(this + ":" + id + " failed to acquire lock in " + timeoutMillis + "ms");
        // Reached only after a successful acquire. The unlock runs after the callable even if the
        // callable throws.
        try {
          return callable.call();
        } finally {
          lockForName.unlock();
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag before turning the interruption into a locking failure.
        Thread.currentThread().interrupt();
        throw new StructureLockingException(this + ":" + id + " was interrupted", e);
      }
    }

    private String getLockName(T id) {
      // A null id yields a name ending in ".null".
      return "com.almworks.jira.structure." + myName + "." + id;
    }
  }

  private static class AtlassianCacheLoaderAdapter<K> implements com.atlassian.cache.CacheLoader<K, Boolean> {
    @NotNull
    @Override
    public Boolean load(@NotNull K key) {
      return Boolean.TRUE;
    }
  }

  /**
   * A cache view that consults the remote marker before trusting the local value. It overrides the
   * base class hooks invalidateAndGetLocked, isInvalidated, invalidate0 and invalidateAll0.
   */
  static class AtlassianCacheAdapter<K, V>
    extends CacheConcurrentInvalidateLoadBugWorkaround<K, V, AtlassianCacheAdapter.Tracer>
    implements Cache<K, V>
  {
    private static final Logger log = LoggerFactory.getLogger(AtlassianCacheAdapter.class);

    private final com.atlassian.cache.Cache<K, Boolean> myRemoteCache;
    private final LoadingCache<K, V> myLocalCache;
    private final String myName;

    private AtlassianCacheAdapter(com.atlassian.cache.Cache<K, Boolean> remoteCache, LoadingCache<K, V> localCache,
                                  Cache.Loader<K, V> loader, String name, Env env, Tracer tracer)
    {
      super(loader, false, name, env, tracer);
      myRemoteCache = remoteCache;
      myLocalCache = localCache;
      myName = name;
    }

    /**
     * Guava wraps unchecked loader failures in UncheckedExecutionException, which becomes a
     * StructureRuntimeException. Checked failures arrive as ExecutionException, which the local
     * factory's helper unwraps so it can be rethrown.
     */
    @Override
    public V get(@NotNull K key) throws Cache.LoadException {
      try {
        return get0(key);
      } catch (UncheckedExecutionException e) {
        throw new StructureRuntimeException(e);
      } catch (ExecutionException e) {
        throw LocalSyncToolsFactory.unwrapGuavaCacheException(e);
      }
    }

    private V get0(K key) throws ExecutionException, Cache.LoadException {
      // Fast path without locking. asMap().get does not trigger loading, so a key whose marker is
      // present but which has no local value falls through to invalidateAndGet.
      if (myRemoteCache.containsKey(key)) {
        V v = myLocalCache.asMap().get(key);
        if (v != null) {
          myTracer.hit(key, v);
          return v;
        }
      }
      return invalidateAndGet(key, null);
    }

    @Contract("_, null -> true")
    @Override
    protected boolean isInvalidated(K key, @Nullable V value) {
      // A value is stale once its marker has left the remote cache, for example after invalidate0
      // removed it.
      return value == null || !myRemoteCache.containsKey(key);
    }

    @Override
    protected V invalidateAndGetLocked(K key) throws ExecutionException {
      // Rechecks under the lock, since another thread may have loaded the value while this one
      // waited.
      if (myRemoteCache.containsKey(key)) {
        V v = myLocalCache.asMap().get(key);
        if (v != null) {
          myTracer.lockedHit(key, v);
          return v;
        }
      }
      myTracer.lockedMiss(key);
      // Drops any stale local value so that the final get runs the loader again.
      myLocalCache.invalidate(key);
      myTracer.lockedAfterLocalInvalidate();
      try {
        myRemoteCache.get(key); // ensures that we still have remote value
      } catch (CacheException e) {
        log.warn("Remote cache problem. If this message appears frequently, then there's a possibility that " +
          "caching is effectively disabled and performance of the whole JIRA instance might be degraded.",
          e);
      }
      myTracer.lockedAfterRemoteLoad(key);
      return myLocalCache.get(key);
    }

    @Override
    public boolean containsKey(@NotNull K key) {
      // Answers from the remote marker only, so it can be true while this node holds no local
      // value yet.
      return myRemoteCache.containsKey(key);
    }

    @Override
    protected void invalidate0(K key) {
      // Removes only the remote marker. Local values stay in memory but are reloaded on the next
      // get, because get0 no longer finds the marker.
      myRemoteCache.remove(key);
    }

    @Override
    protected void invalidateAll0() {
      myRemoteCache.removeAll();
    }

    @Override
    public Collection<K> getKeys() {
      return myRemoteCache.getKeys();
    }

    @Override
    public String toString() {
      return "ccache:" + myName;
    }


    static class Tracer extends CacheConcurrentInvalidateLoadBugWorkaround.Tracer {
      public Tracer(Env env, String cacheDesc) {
        super(env, cacheDesc);
      }

      /**
       * hit and lockedHit check myTraceEnabled before building the argument array. The other trace
       * methods rely on the logger's own level check.
       */
      public void hit(Object key, Object v) {
        if (myTraceEnabled) {
          Object[] args = {myCacheDesc, key, v};
          tlog.trace("{} hit {} = {}", args);
        }
      }

      public void lockedHit(Object key, Object v) {
        if (myTraceEnabled) {
          Object[] args = {myCacheDesc, key, v};
          tlog.trace("{} lhit {} = {}", args);
        }
      }

      public void lockedMiss(Object key) {
        tlog.trace("{} lmiss {}", myCacheDesc, key);
      }

      /**
       * Empty hook, called between the local invalidation and the remote load.
       */
      public void lockedAfterLocalInvalidate() {
      }

      public void lockedAfterRemoteLoad(Object key) {
        tlog.trace("{} larl {}", myCacheDesc, key);
      }

    }

  }
}
