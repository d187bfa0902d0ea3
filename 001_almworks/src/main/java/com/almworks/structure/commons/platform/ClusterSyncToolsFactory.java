/*
 * Builds caches and cluster locks for a clustered deployment. Each cache pairs a remote Atlassian
 * cache, which stores only whether a key is present (its values are always TRUE), with a Guava
 * loading cache on this node that holds the real values. A key missing from the remote cache means
 * the local value is stale, and the base class's locked invalidate-and-get loop then reloads it.
 * Cache wrappers are kept by name in a weak map, and the adapter behind each one is only built
 * inside a StrongLazyReference load callback. Locks map to cluster locks whose names come from the
 * prefix, the locker name and the id.
 */
package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSyncToolsFactory implements SyncToolsFactory {
  private static final long DEFAULT_LOCK_TIMEOUT = 65000L;
  private final static String NAME_PREFIX = "com.almworks.structure.";
  private final CacheManager myCacheManager;
  private final ClusterLockService myClusterLockService;
  /**
   * Both fields are read inside the lazy load callback of getCacheNotSync, so a replacement set
   * through the setters reaches only adapters that have not been built yet; volatile makes the new
   * value visible to the thread that runs that callback.
   */
  private volatile CacheConcurrentInvalidateLoadBugWorkaround.Env myCacheEnv;
  private volatile La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, AtlassianCacheAdapter.Tracer> myTracerFactory;

  /**
   * Guarded by synchronizing on the map itself. Weak references let an unused wrapper be
   * collected; a cleared entry stays in the map until the next getCache with that name overwrites
   * it.
   */
  private final Map<String, WeakReference<Cache<?, ?>>> myCacheMap = new HashMap<String, WeakReference<Cache<?, ?>>>();

  public ClusterSyncToolsFactory(CacheManager cacheManager, ClusterLockService clusterLockService) {
    myCacheManager = cacheManager;
    myClusterLockService = clusterLockService;
    myCacheEnv = new CacheConcurrentInvalidateLoadBugWorkaround.Env();
    myTracerFactory = new La2<CacheConcurrentInvalidateLoadBugWorkaround.Env, String, AtlassianCacheAdapter.Tracer>()
    {
      @Override
      public AtlassianCacheAdapter.Tracer la(
          CacheConcurrentInvalidateLoadBugWorkaround.Env env, String cacheDesc)
      {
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
   * For example, "issues" becomes "com.almworks.structure.issues". The assertions run only with
   * assertions enabled and reject names that would change under URL encoding or that contain '#'
   * or '?'.
   */
  private static String getCacheName(String name) {
    String cacheName = NAME_PREFIX + name;
    assert cacheName.equals(StructureUtil.encodeURL(cacheName));
    assert !cacheName.contains("#") && !cacheName.contains("?");
    return cacheName;
  }

  @Override
  public <K, V> Cache<K, V> getCache(String name, @Nullable CommonCacheSettings settings,
    final Cache.Loader<K, V> loader)
  {
    // Holding the lock across lookup and creation stops two callers with the same name from
    // building two wrappers. When a live wrapper is found, the settings and loader passed by this
    // caller are ignored.
    synchronized (myCacheMap) {
      // wrappers are cached by name, so that repeated calls return the same cache while it is still referenced
      WeakReference<Cache<?, ?>> cacheRef = myCacheMap.get(name);
      @SuppressWarnings("unchecked") Cache<K, V> cache = cacheRef != null ? (Cache<K, V>) cacheRef.get() : null;
      if (cache != null) return cache;
      cache = getCacheNotSync(name, settings, loader);
      myCacheMap.put(name, new WeakReference<Cache<?, ?>>(cache));
      return cache;
    }
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringCache(String name, Cache.Loader<K, V> loader) {
    // null settings mean that no expiration is set up
    return getCache(name, null, loader);
  }

  private <K, V> Cache<K, V> getCacheNotSync(final String name, @Nullable final CommonCacheSettings settings,
    final Cache.Loader<K, V> loader)
  {
    // The remote name is computed outside the lazy callback, so the name assertions fail when
    // getCache is called rather than on first use.
    final String remoteCacheName = getCacheName(name);
    return new LazilyCreatedCache<K, V>(new StrongLazyReference<Cache<K, V>>(){
      @Override
      protected Cache<K, V> load() {
        // Expiry and size limits apply only to this remote key set. Once a key expires or is
        // evicted here, containsKey turns false and the local value is treated as invalid.
        com.atlassian.cache.Cache<K, Boolean> remoteCache = myCacheManager.getCache(
          remoteCacheName,
          new AtlassianCacheLoaderAdapter<K>(),
          toAtlassianSettings(settings)
        );
        // The local Guava cache is built with no size or expiry limits; its entries are dropped or
        // replaced only through invalidateAndGetLocked.
        LoadingCache<K,V> localCache = CacheBuilder.newBuilder().build(new CacheLoader<K, V>() {
          @Override
          public V load(@NotNull K key) throws Exception {
            return loader.load(key);
          }
        });
        // The "ccache:" description matches the adapter's toString, so trace lines and warnings
        // name the same cache.
        final AtlassianCacheAdapter.Tracer tracer = myTracerFactory.la(myCacheEnv, "ccache:" + name);
        return new AtlassianCacheAdapter<>(remoteCache, localCache, loader, name, myCacheEnv, tracer);
      }
    });
  }

  /**
   * With null settings the builder is left empty. Write expiry is chosen when the write flag is
   * set, otherwise access expiry, and both need a non-null unit and a positive timeout. For
   * example, moderatelyExpiring gives expireAfterAccess(600, SECONDS); a max size of 0 adds no
   * entry limit.
   */
  private CacheSettings toAtlassianSettings(CommonCacheSettings settings) {
    CacheSettingsBuilder builder = new CacheSettingsBuilder();
    if (settings != null) {
      long expireTimeout = settings.getExpireTimeout();
      TimeUnit expireTimeUnit = settings.getExpireTimeUnit();
      if (expireTimeUnit != null && expireTimeout > 0 && settings.isExpireAfterWrite()) {
        builder.expireAfterWrite(expireTimeout, expireTimeUnit);
      } else if (expireTimeUnit != null && expireTimeout > 0) {
        builder.expireAfterAccess(expireTimeout, expireTimeUnit);
      }
      final int maxSize = settings.getMaxSize();
      if (maxSize > 0) {
        builder.maxEntries(maxSize);
      }
    }
    return builder.build();
  }

  @Override
  public <K, V> Cache<K, V> getNonExpiringLocalCache(String name, Cache.Loader<K, V> loader) {
    // The assertion fails only when assertions are enabled; otherwise the call falls back to a
    // clustered cache with no expiry.
    assert false : "Use LocalSyncToolsFactory - ClusterSyncToolsFactory does not work around the concurrent " +
      "load-invalidate bug!";
    // returning a generic implementation so that the code does not crash
    return getCache(name, null, loader);
  }

  @Override
  public <K, V> Cache<K, V> getLocalCache(String name, LocalCacheSettings<? super K, ? super V> settings,
    Cache.Loader<K, V> loader)
  {
    // getCache accepts these settings as CommonCacheSettings, so only expiry and max size are
    // passed on to the remote cache.
    assert false : "Use LocalSyncToolsFactory - ClusterSyncToolsFactory does not work around the concurrent " +
      "load-invalidate bug! Moreover, some of the settings (" + settings + ") may be ignored.";
    // returning a generic implementation so that the code does not crash
    return getCache(name, settings, loader);
  }

  /**
   * Flushes every cache of the cache manager, not only the ones built here.
   */
  void flushAllCaches() {
    myCacheManager.flushCaches();
  }

  @Override
  public <T> Locker<T> getLocker(String name, int lockCacheSize) {
    // lockCacheSize is not used: cluster locks are obtained by name
    return new AtlassianLockAdapter<T>(name);
  }

  /**
   * It passes false for global locking to the base class, so lockAndInvalidateAll must not be
   * used; invalidateAll0 clears the remote key set directly instead.
   */
  static class AtlassianCacheAdapter<K, V>
    extends CacheConcurrentInvalidateLoadBugWorkaround<K, V, AtlassianCacheAdapter.Tracer>
    implements Cache<K, V>
  {
    private static final Logger log = LoggerFactory.getLogger(AtlassianCacheAdapter.class);

    private final com.atlassian.cache.Cache<K, Boolean> myRemoteCache;
    private final LoadingCache<K,V> myLocalCache;
    private final String myName;

    private AtlassianCacheAdapter(com.atlassian.cache.Cache<K, Boolean> remoteCache, LoadingCache<K, V> localCache,
      Loader<K, V> loader, String name, Env cacheEnv, Tracer tracer)
    {
      super(loader, false, name, cacheEnv, tracer);
      myRemoteCache = remoteCache;
      myLocalCache = localCache;
      myName = name;
    }

    /**
     * A runtime failure inside the Guava loader arrives as UncheckedExecutionException and is
     * wrapped. A checked ExecutionException is unwrapped by the helper in LocalSyncToolsFactory.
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

    /**
     * This is the fast path without a lock: the remote key must be present and a local value must
     * already exist. asMap().get does not trigger loading. Any other case goes through the locked
     * loop with a null dummy, which isInvalidated always treats as invalid.
     */
    private V get0(K key) throws ExecutionException, Cache.LoadException {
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
      // A value counts as stale when it is missing or when its remote key has been removed, for
      // example by an invalidate from another node during the load.
      return value == null || !myRemoteCache.containsKey(key);
    }

    @Override
    protected V invalidateAndGetLocked(K key) throws ExecutionException {
      // if the key is still present in the remote cache and the local value exists, it is returned;
      // otherwise the local value is invalidated, the remote key is loaded again and the value is reloaded locally
      if (myRemoteCache.containsKey(key)) {
        V v = myLocalCache.asMap().get(key);
        if (v != null) {
          myTracer.lockedHit(key, v);
          return v;
        }
      }
      myTracer.lockedMiss(key);
      // The local entry is dropped before the remote key is restored. This keeps the final local
      // get from returning a value cached before the invalidation.
      myLocalCache.invalidate(key);
      myTracer.lockedAfterLocalInvalidate();
      try {
        // This get makes the remote loader insert TRUE, which marks the key valid across the
        // cluster. On CacheException the key may stay absent, so isInvalidated reports the result
        // as stale and the base loop retries or loads directly.
        myRemoteCache.get(key);
      } catch (CacheException e) {
        // log exception too because if it happened, then on each request, we effectively rebuild the value from scratch
        log.warn("Remote cache problem. " +
          "If this message appears frequently, then there's a possibility that caching is effectively disabled and" +
          " performance of the whole JIRA instance might be degraded.", e);
      }
      myTracer.lockedAfterRemoteLoad(key);
      // at this point we reload the value (so that the method would return what's loaded remotely at this moment)
      return myLocalCache.get(key);
    }

    @Override
    public boolean containsKey(@NotNull K key) {
      // The answer comes only from the remote key set; a local value may not have been loaded yet.
      return myRemoteCache.containsKey(key);
    }

    @Override
    protected void invalidate0(K key) {
      // Removing only the remote key is enough, because every node then fails the containsKey
      // check and reloads under the lock. The old local value stays until that reload replaces it.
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

    /**
     * hit and lockedHit check myTraceEnabled before building the argument array; the other methods
     * pass their arguments straight to trace.
     */
    static class Tracer extends CacheConcurrentInvalidateLoadBugWorkaround.Tracer {
      public Tracer(Env env, String cacheDesc) {
        super(env, cacheDesc);
      }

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

      public void lockedAfterLocalInvalidate() {
        // empty here; subclasses may override it, e.g. to insert delays in tests
      }

      public void lockedAfterRemoteLoad(Object key) {
        tlog.trace("{} larl {}", myCacheDesc, key);
      }
    }
  }

  private static class AtlassianCacheLoaderAdapter<K> implements com.atlassian.cache.CacheLoader<K, Boolean> {
    @Override
    @NotNull
    public Boolean load(@NotNull K key) {
      // only the presence of the key matters; the value is a placeholder
      return Boolean.TRUE;
    }
  }

  /**
   * A non-static inner class, so that it can reach the factory's cluster lock service.
   */
  private class AtlassianLockAdapter<T> implements Locker<T> {
    private final String myName;

    private AtlassianLockAdapter(String name) {
      myName = name;
    }

    @Override
    public <R, E extends Exception> R withLock(@Nullable T id, CallableE<R, E> callable)
      throws E, StructureLockingException
    {
      return withLock(id, 0, callable);
    }

    @Override
    public <R, E extends Exception> R withLock(@Nullable T id, long timeoutMillis, CallableE<R, E> callable)
      throws E, StructureLockingException
    {
      ClusterLock lockForName = myClusterLockService.getLockForName(getLockName(id));
      // A timeout of 0 means the 65000 ms default. A negative timeout tries the lock once without
      // waiting; for example, -1 fails at once if the lock is held, and the message reports
      // "-1ms".
      if (timeoutMillis == 0) timeoutMillis = DEFAULT_LOCK_TIMEOUT;
      try {
        boolean locked = timeoutMillis <= 0 ? lockForName.tryLock() :
          lockForName.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        if (!locked) throw new StructureLockingException(
          this + ":" + id + " failed to acquire lock in " + timeoutMillis + "ms");
        try {
          // The lock is released in finally, so an exception from the callable still frees it.
          return callable.call();
        } finally {
          lockForName.unlock();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new StructureLockingException(this + ":" + id + " was interrupted", e);
      }
    }

    private String getLockName(T id) {
      // NAME_PREFIX already ends with '.', so locker "keys" and id 42 give
      // "com.almworks.structure..keys.42", and a null id gives a name ending in "null".
      return NAME_PREFIX + "." + myName + "." + id;
    }
  }
}
