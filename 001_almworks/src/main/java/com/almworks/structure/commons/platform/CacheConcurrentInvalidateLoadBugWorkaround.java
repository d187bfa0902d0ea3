package com.almworks.structure.commons.platform;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.structure.commons.util.EntityLocker;
import com.almworks.structure.commons.util.ExpSequence;

import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some caches behave incorrectly when a key is being invalidated and loaded concurrently.
 *
 * If the key is first invalidated, then accessed (which will cause it to be loaded), the following sequence of events
 * may occur:
 * <ul>
 *   <li>a key is deleted from remote cache</li>
 *   <li>a key is deleted from local cache</li>
 *   <li>a key is loaded</li>
 *   <li>a key is stored in local cache</li>
 *   <li>a key is stored in remote cache</li>
 * </ul>
 *
 * <p>
 * This workaround puts each invalidate-get in a lock on the key, then iteratively checks whether the value is still
 * valid and falls back to loading the value directly if it isn't.
 *
 * <p>
 * This class is thread-safe.
 *
 * @see LocalSyncToolsFactory
 */
abstract class CacheConcurrentInvalidateLoadBugWorkaround<K, V, T extends CacheConcurrentInvalidateLoadBugWorkaround.Tracer> {
  private static final Logger log = LoggerFactory.getLogger(CacheConcurrentInvalidateLoadBugWorkaround.class);

  private final EntityLocker<K> myKeyLocker;
  private final Cache.Loader<K, V> myLoader;
  protected final Env myEnv;
  protected final T myTracer;

  /**
   * @param loader a loader that will be used if the cache fails to load the value
   * @param invalidateAllUnderGlobalLock whether the key locker allows global locking.<br>
   *                                     If set to false, {@link #lockAndInvalidateAll()} should not be called;
   *                                     otherwise, {@link #invalidateAllLocked()} should be implemented.
   */
  public CacheConcurrentInvalidateLoadBugWorkaround(Cache.Loader<K, V> loader, boolean invalidateAllUnderGlobalLock,
    String name, Env cacheEnv, T tracer)
  {
    myLoader = loader;
    myEnv = cacheEnv;
    myTracer = tracer;
    myKeyLocker = myEnv.createLocker(name + " cache keys", invalidateAllUnderGlobalLock);
  }

  @NotNull
  protected final V invalidateAndGet(final K key, @Nullable V dummy) throws ExecutionException, Cache.LoadException {
    try {
      return invalidateAndGet0(key, dummy);
    } catch (StructureLockingException e) {
      // A lock timeout or interruption does not fail the get; the value is loaded directly,
      // bypassing both the lock and the cache.
      log.warn(this + " could not get " + key + " from cache. Falling back to loading value", e);
      return load(key);
    }
  }

  @NotNull
  private V invalidateAndGet0(final K key, @Nullable V dummy) throws ExecutionException, StructureLockingException, Cache.LoadException {
    // there is a theoretical possibility that value loaded by invalidateAndGetLocked is also invalid immediately after invalidateAndGetLocked
    // to handle this situation, we check and retry/load again below
    V v = dummy;
    // The first delay is always 0, so the first retry follows at once; later ones grow from
    // repeatedLoadAttemptMinDelay by a factor of 2, e.g. 0, 100, 200, 400 ms with the defaults.
    IntIterator repeatedAttemptDelays = myEnv.getRepeatedLoadAttemptDelays();
    // The loop runs at most getLoadAttempts() times; if that value is 0 or less, v stays equal to
    // dummy and the direct load below decides the result.
    for (IntIterator iterator : IntIterators.range(myEnv.getLoadAttempts()).iterator()) {
      myTracer.iteration(key, iterator);
      // Each attempt takes the per-key lock separately, so concurrent invalidates of the same key
      // can run between attempts; that is why the result is checked again outside the lock.
      v = myKeyLocker.withLock(key, myEnv.getLockTimeoutMs(), new CallableE<V, ExecutionException>() {
        @Override
        public V call() throws ExecutionException {
          return invalidateAndGetLocked(key);
        }
      });
      if (!isInvalidated(key, v)) {
        myTracer.loopSuccess(key, v);
        break;
      } else {
        // The delays are consumed only on failed attempts, so the first retry never waits and each
        // later failure waits longer.
        if (repeatedAttemptDelays.nextValue() > 0)
          try {
            Thread.sleep(repeatedAttemptDelays.value());
          } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception, so callers further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new StructureRuntimeException(e);
          }
      }
    }
    // This also covers the case where the loop never ran; a null value always counts as
    // invalidated under the contract of isInvalidated.
    if (isInvalidated(key, v)) {
      myTracer.loopFail(key);
      v = load(key);
    }
    return v;
  }

  /**
   * Runtime exceptions from the loader are wrapped as StructureRuntimeException, and checked ones
   * as Cache.LoadException, so callers can tell the two apart.
   */
  private V load(K key) throws Cache.LoadException {
    try {
      return myLoader.load(key);
    } catch (RuntimeException e) {
      throw new StructureRuntimeException(e);
    } catch (Exception e) {
      throw new Cache.LoadException(e);
    }
  }

  /**
   * Implementations must return true for a null value; the retry loop depends on this to treat a
   * missing value as a failure.
   */
  @Contract("_, null -> true")
  protected abstract boolean isInvalidated(K key, @Nullable V value);

  /**
   * This method is called in a loop, under the lock on the key. On each iteration it should invalidate the cached
   * value and load it again.<br>
   * The returned value may already be invalid; the caller checks it with {@link #isInvalidated} and retries or loads
   * the value directly.
   */
  protected abstract V invalidateAndGetLocked(K key) throws ExecutionException;

  /**
   * If {@link #myKeyLocker} has been created to allow global locking, then you can call this method to invalidate all
   * entries under the global lock.
   */
  protected final void lockAndInvalidateAll() throws StructureLockingException {
    myKeyLocker.withGlobalLock(myEnv.getLockTimeoutMs(), new CallableE<Object, StructureLockingException>() {
      @Override
      public Object call() {
        invalidateAllLocked();
        return null;
      }
    });
  }

  /**
   * This method is a companion to invalidateAndGetLocked, it should do the specifics of invalidation. This method is
   * run under the global lock by {@link #lockAndInvalidateAll()}.
   * @see #invalidateAndGetLocked(Object)
   */
  protected void invalidateAllLocked() {
    throw new UnsupportedOperationException();
  }

  /**
   * Invalidation never throws: any exception or linkage error is logged, and a failure while
   * logging is dropped as well.
   */
  public void invalidate(@NotNull K key) {
    try {
      myTracer.invalidate(key);
      invalidate0(key);
    } catch (Exception | LinkageError e) {
      try {
        log.warn(this + " error while invalidating " + key, e);
      } catch (Exception e1) {
        // ignore
      }
    }
  }

  public void invalidateAll() {
    try {
      myTracer.invalidateAll();
      invalidateAll0();
    } catch (Exception | LinkageError e) {
      try {
        log.warn(this + " error while invalidating all entries", e);
      } catch (Exception e1) {
        // ignore
      }
    }
  }

  protected abstract void invalidate0(K key);
  protected abstract void invalidateAll0();

  static class Env {
    private final int myLockTimeoutMs;
    private final int myLoadAttempts;
    private final int myRepeatedLoadAttemptMinDelay;
    private final int myLocksCacheMaxSize;

    Env() {
      myLockTimeoutMs = getInt("lockTimeoutMs", 65000);
      myLoadAttempts = getInt("loadAttempts", 5);
      myRepeatedLoadAttemptMinDelay = getInt("repeatedLoadAttemptMinDelay", 100);
      myLocksCacheMaxSize = getInt("locksCacheMaxSize", 1000);
    }

    public int getLockTimeoutMs() {
      return myLockTimeoutMs;
    }

    public int getLoadAttempts() {
      return myLoadAttempts;
    }

    public IntIterator getRepeatedLoadAttemptDelays() {
      // With the defaults this yields 0, then a sequence that starts at 100 with ratio 2; a new
      // iterator is created on each call, so every get starts over from 0.
      return IntIterators.concat(new IntIterator.Single(0), new ExpSequence(myRepeatedLoadAttemptMinDelay, 2));
    }

    protected int getLocksCacheMaxSize() {
      return myLocksCacheMaxSize;
    }

    public <T> EntityLocker<T> createLocker(String lockerName, boolean allowGlobalLocking) {
      return new EntityLocker<T>(lockerName, myLocksCacheMaxSize, allowGlobalLocking);
    }

    protected int getInt(String suffix, int defaultValue) {
      String key = "com.almworks.jira.structure.cache." + suffix;
      // The JVM system property com.almworks.jira.structure.cache.<suffix> overrides the default;
      // if it is missing or not a valid integer, the default is used.
      return Integer.getInteger(key, defaultValue);
    }
  }

  static class Tracer {
    protected static final Logger tlog = LoggerFactory.getLogger(Tracer.class);
    /**
     * This is read once at construction, so changing the log level later has no effect on the
     * trace-level checks in this instance.
     */
    protected final boolean myTraceEnabled = tlog.isTraceEnabled();

    private final Env myEnv;
    protected final String myCacheDesc;

    public Tracer(Env env, String cacheDesc) {
      myEnv = env;
      myCacheDesc = cacheDesc;
    }

    public void iteration(Object key, IntIterator attempt) {
      if (myTraceEnabled) {
        Object[] args = {myCacheDesc, key, attempt.value()};
        tlog.trace("{} iag {} #{}", args);
      }
    }

    public void loopSuccess(Object key, Object v) {
      if (myTraceEnabled) {
        Object[] args = {myCacheDesc, key, v};
        tlog.trace("{} iag success {} = {}", args);
      }
    }

    /**
     * This is logged at warn level without a check, because it means the retry loop ran out of
     * attempts.
     */
    public void loopFail(Object key) {
      Object[] args = {myCacheDesc, key, myEnv.getLoadAttempts()};
      tlog.warn("{} could not get {} from cache in {} attempts: too many concurrent invalidates. Falling back to " +
        "loading value", args);
    }

    public void invalidate(Object key) {
      tlog.trace("{} inv {}", myCacheDesc, key);
    }

    public void invalidateAll() {
      tlog.trace("{} invall", myCacheDesc);
    }
  }
}
