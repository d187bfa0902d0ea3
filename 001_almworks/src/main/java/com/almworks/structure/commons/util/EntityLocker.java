/*
 * Per-entity mutual exclusion. withLock looks up or creates a ReentrantLock wrapper for the id in
 * an access-ordered cache, counts the calling thread as a user, acquires the lock with a bounded
 * timed wait, runs the callable, then releases and uncounts. When global locking is allowed, each
 * entity lock also takes the shared side of a read-write lock, so withGlobalLock's exclusive side
 * waits for all entity work and blocks new work. Waits are split into slices no longer than the
 * locking granularity, so a stop() is noticed between slices.
 */
package com.almworks.structure.commons.util;

import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.StructureLockingException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityLocker<T> implements Locker<T> {
  private static final Logger logger = LoggerFactory.getLogger(EntityLocker.class);

  /**
   * Timeout in milliseconds used when a caller passes 0.
   */
  private static final long DEFAULT_TIMEOUT = 65000;
  /**
   * Longest single timed wait in milliseconds. Positive timeouts below it are raised to it.
   */
  private static final long LOCKING_GRANULARITY = 1000;

  private static final long MILLINANOS = 1000000L;

  private final String myEntityName;
  private final int myLockCacheSize;
  private final LinkedHashMap<T, LockWrapper> myLocks;
  private final TimeEnv myTimeEnv;
  private final Lock myGlobalSharedLock;
  private final Lock myGlobalExclusiveLock;

  private volatile boolean myStopped;

  public EntityLocker(String entityName, int lockCacheSize) {
    this(entityName, lockCacheSize, false);
  }

  public EntityLocker(String entityName, int lockCacheSize, boolean allowGlobalLocking) {
    this(entityName, lockCacheSize, new TimeEnv(), allowGlobalLocking);
  }

  EntityLocker(String entityName, final int lockCacheSize, TimeEnv timeEnv, boolean allowGlobalLocking) {
    if (entityName == null)
      throw new NullPointerException();
    if (lockCacheSize < 10)
      throw new IllegalArgumentException("lockCacheSize " + lockCacheSize); // lockCacheSize should be at least effectiveParallelism * 2
    myEntityName = entityName;
    myLockCacheSize = lockCacheSize;
    myTimeEnv = timeEnv;

    // Access order (third argument true) makes the eldest entry the least recently used id. After
    // each put, that eldest entry is evicted only while the cache exceeds its size and no thread
    // is using the wrapper, so two threads on one id never get different locks. If the eldest is
    // in use, nothing is evicted and the cache can grow past its size.
    myLocks = new LinkedHashMap<T, LockWrapper>(lockCacheSize / 2, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry<T, LockWrapper> eldest) {
        return size() > myLockCacheSize && !eldest.getValue().isInUse();
      }
    };

    if (allowGlobalLocking) {
      ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
      myGlobalSharedLock = rwl.readLock();
      myGlobalExclusiveLock = rwl.writeLock();
    } else {
      myGlobalSharedLock = null;
      myGlobalExclusiveLock = null;
    }
  }

  int getLockCount() {
    synchronized (myLocks) {
      return myLocks.size();
    }
  }

  public <R,E extends Exception> R withLock(@Nullable T id, CallableE<R, E> callable) throws E, StructureLockingException {
    return withLock(id, 0, callable);
  }

  public <R,E extends Exception> R withLock(@Nullable T id, long timeout, CallableE<R, E> callable)
    throws E, StructureLockingException
  {
    timeout = checkTimeout(timeout);
    // getLock counts this thread as a user before locking, so the wrapper cannot be evicted while
    // the thread waits. The outer finally undoes the count even if acquiring fails or the callable
    // throws.
    LockWrapper lockWrapper = getLock(id);
    R result;
    try {
      lockWrapper.acquire(timeout);
      try {
        result = callable.call();
      } finally {
        lockWrapper.release();
      }
    } finally {
      synchronized (myLocks) {
        lockWrapper.decrementUsingThreads();
      }
    }
    return result;
  }

  public <R,E extends Exception> R withGlobalLock(CallableE<R, E> callable) throws E, StructureLockingException {
    return withGlobalLock(0, callable);
  }

  public <R,E extends Exception> R withGlobalLock(long timeout, CallableE<R, E> callable) throws E, StructureLockingException {
    if (myGlobalExclusiveLock == null)
      throw new IllegalStateException("this instance does not allow global locking");
    timeout = checkTimeout(timeout);
    // The null id is only used in messages. startNanos 0 makes smartLock start the clock when it
    // first has to wait.
    smartLock(null, 0, timeout, myGlobalExclusiveLock);
    try {
      return callable.call();
    } finally {
      safeUnlock(myGlobalExclusiveLock);
    }
  }

  public void stop() {
    myStopped = true;
  }

  public String toString() {
    return "locker:" + myEntityName;
  }

  private void checkStopped() throws StructureLockingException {
    if (myStopped)
      throw new StructureLockingException(this + " stopped");
  }

  @NotNull
  private LockWrapper getLock(T id) {
    synchronized (myLocks) {
      LockWrapper lockWrapper = myLocks.get(id);
      if (lockWrapper == null) {
        lockWrapper = new LockWrapper(id);
        myLocks.put(id, lockWrapper);
      }
      lockWrapper.incrementUsingThreads();
      return lockWrapper;
    }
  }

  /**
   * Negative stays negative, meaning fail unless the lock is free now. 0 becomes 65000 ms, and 1
   * to 999 ms becomes the granularity, e.g. 250 yields 1000.
   */
  private long checkTimeout(long timeout) {
    if (timeout < 0)
      return timeout;
    if (timeout == 0)
      return DEFAULT_TIMEOUT;
    long lockingGranularity = myTimeEnv.getLockingGranularity();
    if (timeout > 0 && timeout < lockingGranularity)
      return lockingGranularity;
    return timeout;
  }

  /**
   * Tries the lock at once, then waits in slices of at most the granularity until timeout
   * milliseconds have passed since startNanos, checking for stop before each slice. A null lock
   * counts as acquired. Returns the start time so a second lock shares the same deadline. For
   * example, a 2500 ms timeout waits at most 1000, 1000, then 500 ms.
   */
  private long smartLock(T id, long startNanos, long timeout, Lock lock) throws StructureLockingException {
    if (lock == null)
      return startNanos;
    if (lock.tryLock())
      return startNanos;

    if (timeout < 0) {
      throw new StructureLockingException(this + ":" + id + " failed to acquire lock immediately");
    }

    if (startNanos == 0)
      startNanos = myTimeEnv.getTimeNano();
    try {
      long granularity = myTimeEnv.getLockingGranularity() * MILLINANOS;
      long timeoutNanos = (timeout * MILLINANOS);
      long nanosLeft = timeoutNanos - (myTimeEnv.getTimeNano() - startNanos);
      while (nanosLeft > 0) {
        checkStopped();
        if (lock.tryLock(Math.min(nanosLeft, granularity), TimeUnit.NANOSECONDS))
          return startNanos;
        nanosLeft = timeoutNanos - (myTimeEnv.getTimeNano() - startNanos);
      }
      throw new StructureLockingException(this + ":" + id + " failed to acquire lock in " + timeout + "ms");
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into a locking exception.
      Thread.currentThread().interrupt();
      throw new StructureLockingException(this + ":" + id + " was interrupted", e);
    }
  }

  private void safeUnlock(Lock lock) {
    if (lock == null) return;
    try {
      lock.unlock();
    } catch (Throwable e) {
      // Unlock failures are logged rather than thrown, so a release always goes on to the next
      // lock; ThreadDeath is still propagated.
      if (e instanceof ThreadDeath)
        throw (ThreadDeath) e;
      logger.error(this + " failed while unlocking", e);
    }
  }

  private class LockWrapper {
    private final T myId;
    private final ReentrantLock myLock;
    private int myUsingThreads;

    public LockWrapper(T id) {
      myId = id;
      myLock = new ReentrantLock();
    }

    public String toString() {
      return EntityLocker.this.toString() + ":" + myId;
    }

    /**
     * Takes the global shared lock first, then the entity lock against the same deadline. If the
     * second fails, the shared lock is given back, so a failed acquire holds nothing.
     */
    public void acquire(long timeout) throws StructureLockingException {
      long startNanos = smartLock(myId, 0, timeout, myGlobalSharedLock);
      try {
        smartLock(myId, startNanos, timeout, myLock);
      } catch (Throwable e) {
        safeUnlock(myGlobalSharedLock);
        rethrow(e);
      }
    }

    private void rethrow(Throwable e) throws StructureLockingException {
      if (e instanceof StructureLockingException)
        throw (StructureLockingException) e;
      if (e instanceof Error) {
        throw (Error) e;
      }
      if (e instanceof RuntimeException)
        throw (RuntimeException) e;
      throw new StructureLockingException(this.toString() + " failed while locking", e);
    }

    /**
     * Releases in reverse order of acquire; the finally frees the shared lock even if the entity
     * unlock throws.
     */
    public void release() {
      try {
        safeUnlock(myLock);
      } finally {
        safeUnlock(myGlobalSharedLock);
      }
    }

    /**
     * Called from the cache's eviction check, which runs under myLocks, as every access to the
     * counter must.
     */
    public boolean isInUse() {
      assert Thread.holdsLock(myLocks);
      assert myUsingThreads >= 0;
      return myUsingThreads != 0;
    }

    public void incrementUsingThreads() {
      assert Thread.holdsLock(myLocks);
      myUsingThreads++;
    }

    public void decrementUsingThreads() {
      assert Thread.holdsLock(myLocks);
      assert myUsingThreads > 0;
      myUsingThreads--;
    }
  }

  /**
   * Source of the clock and granularity; the package-private constructor accepts another instance,
   * so timing can be substituted.
   */
  static class TimeEnv {
    public long getTimeNano() {
      return System.nanoTime();
    }

    public long getLockingGranularity() {
      return LOCKING_GRANULARITY;
    }
  }
}
