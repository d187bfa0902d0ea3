/*
 * Gives a cache a "get" that tolerates invalidations racing with loads. Under a per-key lock with
 * a timeout, the subclass hook fetches the value and isInvalidated checks whether it was
 * invalidated meanwhile. A bad result is retried up to the configured number of attempts, with
 * pauses between them, and after that the loader is called directly. A locking failure also falls
 * back to a direct load. Env reads the tuning from system properties, and Tracer logs each step.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntIterators;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.platform.Cache;
import com.almworks.jira.structure.api2g.platform.StructureLockingException;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.EntityLocker;
import com.almworks.jira.structure.util.ExpSequence;

import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CacheConcurrentInvalidateLoadBugWorkaround<K, V, T extends CacheConcurrentInvalidateLoadBugWorkaround.Tracer> {
    private static final Logger log = LoggerFactory.getLogger(CacheConcurrentInvalidateLoadBugWorkaround.class);

    private final EntityLocker<K> myKeyLocker;
    private final Cache.Loader<K, V> myLoader;
    protected final Env myEnv;

    protected final T myTracer;

    /**
     * invalidateAllUnderGlobalLock decides whether the key locker allows global locking, which
     * lockAndInvalidateAll uses.
     */
    public CacheConcurrentInvalidateLoadBugWorkaround(Cache.Loader<K, V> loader, boolean invalidateAllUnderGlobalLock, String name, Env cacheEnv, T tracer) {
        myLoader = loader;
        myEnv = cacheEnv;
        myTracer = tracer;
        myKeyLocker = myEnv.createLocker(name + " cache keys", invalidateAllUnderGlobalLock);
    }

    /**
     * A StructureLockingException from the key lock makes this method bypass the cache and call
     * the loader directly.
     */
    @NotNull
    protected final V invalidateAndGet(K key, @Nullable V dummy) throws ExecutionException, Cache.LoadException {
        try {
            return invalidateAndGet0(key, dummy);
        } catch (StructureLockingException e) {
            log.warn(this + " could not get " + key + " from cache. Falling back to loading value", e);
            return load(key);
        }
    }

    @NotNull
    private V invalidateAndGet0(final K key, @Nullable V dummy) throws ExecutionException, StructureLockingException, Cache.LoadException {
        // dummy is the starting value, so if loadAttempts is 0 the loop is skipped and
        // isInvalidated decides on dummy; a null dummy always counts as invalidated, which leads
        // to a load.
        V v = dummy;
        // retry under the key lock until a value that is not invalidated is obtained, pausing between attempts
        IntIterator repeatedAttemptDelays = myEnv.getRepeatedLoadAttemptDelays();

        for (IntIterator i : IntIterators.range(myEnv.getLoadAttempts())) {
            myTracer.iteration(key, i);
            // invalidateAndGetLocked runs while the per-key lock is held, waiting at most
            // lockTimeoutMs for it.
            v = myKeyLocker.withLock(key, myEnv.getLockTimeoutMs(), new CallableE<V, ExecutionException>() {
                @Override
                public V call() throws ExecutionException {
                    return invalidateAndGetLocked(key);
                }
            });
            if (!isInvalidated(key, v)) {
                myTracer.loopSuccess(key, v);
                // we were lucky enough to get a consistent value from the cache
                break;
            }
            // The first delay is 0, so the second attempt follows at once; later delays come from
            // ExpSequence, which starts at repeatedLoadAttemptMinDelay (100 ms by default) with
            // factor 2.
            if (repeatedAttemptDelays.nextValue() > 0) {
                try {
                    Thread.sleep(repeatedAttemptDelays.value());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is rethrown as a
                    // runtime exception.
                    Thread.currentThread().interrupt();
                    throw new StructureRuntimeException(e);
                }
            }
        }
        // After all attempts fail, the value comes straight from the loader; this code does not
        // store it in the cache.
        if (isInvalidated(key, v)) {
            myTracer.loopFail(key);
            v = load(key);
        }
        return v;
    }

    /**
     * Runtime failures from the loader are wrapped in StructureRuntimeException, and checked ones
     * in Cache.LoadException.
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
     * The contract makes a null value always count as invalidated.
     */
    @Contract("_, null -> true")
    protected abstract boolean isInvalidated(K key, @Nullable V value);

    /**
     * Called only while the key lock for this key is held.
     */
    protected abstract V invalidateAndGetLocked(K key) throws ExecutionException;

    /**
     * Takes the global lock with the same timeout, and a locking failure propagates to the caller.
     */
    protected final void lockAndInvalidateAll() throws StructureLockingException {
        myKeyLocker.withGlobalLock(myEnv.getLockTimeoutMs(), new CallableE<Void, StructureLockingException>() {
            @Override
            public Void call() {
                invalidateAllLocked();
                return null;
            }
        });
    }

    /**
     * The base version throws, so a subclass that calls lockAndInvalidateAll must override it.
     */
    protected void invalidateAllLocked() {
        throw new UnsupportedOperationException();
    }

    /**
     * Never throws an Exception or LinkageError: such errors are logged, and a failure while
     * logging is swallowed as well.
     */
    public void invalidate(@NotNull K key) {
        try {
            myTracer.invalidate(key);
            invalidate0(key);
        } catch (Exception | LinkageError e) {
            try {
                log.warn(this + " error while invalidating " + key, e);
            } catch (Exception ignored) {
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
            } catch (Exception ignored) {
            }
        }
    }

    protected abstract void invalidate0(K key);

    protected abstract void invalidateAll0();

    /**
     * Tuning values are read once, when the Env is constructed.
     */
    static class Env {
        private final int myLockTimeoutMs;
        private final int myLoadAttempts;
        private final int myRepeatedLoadAttemptMinDelay;
        private final int myLocksCacheMaxSize;

        Env() {
            // The default lock wait is 65 seconds; for example,
            // -Dcom.almworks.jira.structure.cache.lockTimeoutMs=5000 shortens it.
            myLockTimeoutMs = getInt("lockTimeoutMs", 1000 * 65);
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

        /**
         * A fresh iterator is returned on each call, so every invalidateAndGet starts its delay
         * sequence from the beginning.
         */
        public IntIterator getRepeatedLoadAttemptDelays() {
            return IntIterators.concat(new IntIterable[]{new IntIterator.Single(0), new ExpSequence(myRepeatedLoadAttemptMinDelay, 2)});
        }

        protected int getLocksCacheMaxSize() {
            return myLocksCacheMaxSize;
        }

        public <T> EntityLocker<T> createLocker(String lockerName, boolean allowGlobalLocking) {
            return new EntityLocker<T>(lockerName, myLocksCacheMaxSize, allowGlobalLocking);
        }

        protected int getInt(String suffix, int defaultValue) {
            String key = "com.almworks.jira.structure.cache." + suffix;
            // Integer.getInteger returns the default when the property is absent or is not a valid
            // integer.
            return Integer.getInteger(key, defaultValue);
        }
    }

    static class Tracer {
        protected static final Logger tlog = LoggerFactory.getLogger(Tracer.class);
        /**
         * Sampled once at construction, so later log level changes do not affect the iteration and
         * loopSuccess traces.
         */
        protected final boolean myTraceEnabled = tlog.isTraceEnabled();
        private final Env myEnv;
        protected final String myCacheDesc;

        public Tracer(Env env, String cacheDesc) {
            myEnv = env;
            myCacheDesc = cacheDesc;
        }

        public void iteration(Object key, IntIterator i) {
            if (myTraceEnabled)
                tlog.trace("{} iag {} #{}", myCacheDesc, key, i.value());
        }

        public void loopSuccess(Object key, Object v) {
            if (myTraceEnabled)
                tlog.trace("{} iag success {} = {}", myCacheDesc, key, v);
        }

        public void loopFail(Object key) {
            // Logged at warn level regardless of the trace flag, and it reports the configured
            // number of attempts.
            tlog.warn("{} could not get {} from cache in {} attempts: too many concurrent invalidates. Falling back to loading value",
                    myCacheDesc, key, myEnv.getLoadAttempts());
        }

        public void invalidate(Object key) {
            tlog.trace("{} inv {}", myCacheDesc, key);
        }

        public void invalidateAll() {
            tlog.trace("{} invall", myCacheDesc);
        }
    }
}
