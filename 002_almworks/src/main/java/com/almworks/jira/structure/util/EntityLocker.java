/*
 * Serializes work on the same entity by giving each id its own ReentrantLock, kept in an
 * access-ordered map. A wrapper is evicted only when the map exceeds lockCacheSize and no thread
 * is using it. withLock registers the caller on the wrapper under the map monitor, then takes the
 * optional global read lock, then the entity lock, both within one deadline. It runs the callable
 * and releases in reverse order before unregistering. withGlobalLock takes the write lock, so it
 * waits for and blocks every withLock on instances created with global locking. After stop,
 * threads still waiting fail.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api2g.platform.Locker;
import com.almworks.jira.structure.api2g.platform.StructureLockingException;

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

/**
 * To make sure only one thread can work with each entity at a time.
 * Basically, a way to make sure multiple threads don't step on each other's toes when working on the same entity.
 * <p/>
 * DEAD LOCK WARNING:
 * <ul>
 * <li> never hold another lock or acquire another lock while holding entity lock, it can cause dead lock
 * </ul>
 */
public class EntityLocker<T> implements Locker<T> {
  private static final Logger logger = LoggerFactory.getLogger(EntityLocker.class);
  /**
   * Milliseconds used when a caller passes timeout 0.
   */
  private static final long DEFAULT_TIMEOUT = 65000;
  /**
   * Longest single wait slice in milliseconds. It is also the minimum positive timeout, so 200
   * becomes 1000.
   */
  private static final long LOCKING_GRANULARITY = 1000L;
  private static final long MILLINANOS = 1000000L; // nanoseconds in one millisecond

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

  EntityLocker(String entityName, int lockCacheSize, TimeEnv timeEnv, boolean allowGlobalLocking) {
    if(entityName == null)
      throw new NullPointerException();
    if(lockCacheSize < 10)
      throw new IllegalArgumentException("lockCacheSize " + lockCacheSize);
    myEntityName = entityName;
    myLockCacheSize = lockCacheSize;

    myTimeEnv = timeEnv;
    myLocks = new LinkedHashMap<T, LockWrapper>(lockCacheSize / 2, .75F, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<T, LockWrapper> eldest) {
        // LinkedHashMap calls this after each put, and only the least recently accessed entry is
        // considered. If that entry is in use, nothing is removed and the map may stay above the
        // limit.
        return size()  > myLockCacheSize && !eldest.getValue().isInUse();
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

  @Override
  public <R, E extends Exception> R withLock(@Nullable T id, CallableE<R, E> callable) throws E, StructureLockingException {
    return withLock(id, 0, callable);
  }

  @Override
  public <R, E extends Exception> R withLock(@Nullable T id, long timeout, CallableE<R, E> callable) throws E, StructureLockingException {
    timeout = checkTimeout(timeout);
    // getLock counts this thread as a user before locking, so the wrapper cannot be evicted and
    // recreated while the thread waits. The outer finally undoes the count even when acquire
    // fails.
    LockWrapper lockWrapper = getLock(id);
    try {
      lockWrapper.acquire(timeout);
      try {
        return callable.call();
      } finally {
        lockWrapper.release();
      }
    } finally {
      // The counter is read by removeEldestEntry under the same monitor, so the decrement must be
      // made holding it.
      synchronized (myLocks) {
        lockWrapper.decrementUsingThreads();
      }
    }
  }

  public <R, E extends Exception> R withGlobalLock(CallableE<R, E> runnable) throws E, StructureLockingException {
    return withGlobalLock(0, runnable);
  }

  public <R, E extends Exception> R withGlobalLock(long timeout, CallableE<R, E> callable) throws E, StructureLockingException {
    if (myGlobalExclusiveLock == null)
      throw new IllegalStateException("this instance does not allow global locking");
    timeout = checkTimeout(timeout);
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

  @Override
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
      if(lockWrapper == null) {
        lockWrapper = new LockWrapper(id);
        myLocks.put(id, lockWrapper);
      }
      lockWrapper.incrementUsingThreads();
      return lockWrapper;
    }
  }

  /**
   * A negative timeout is kept and means "fail unless free right now"; zero means DEFAULT_TIMEOUT.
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
   * Returns the start time so that a second call for another lock shares the same deadline. A
   * startNanos of 0 means not started yet, and the clock is read only after the first non-blocking
   * try fails. With timeout 3000 it waits in slices of at most 1000 ms and checks stop before each
   * slice.
   */
  private long smartLock(T id, long startNanos, long timeout, Lock lock) throws StructureLockingException {
    if (lock == null)
      return startNanos;
    if(lock.tryLock())
      return startNanos;

    if(timeout < 0) {
      throw new StructureLockingException(this + ":" + id + " failed to acquire lock immediately");
    }

    if (startNanos == 0)
      startNanos = myTimeEnv.getTimeNano();

    try {
      long granularity = myTimeEnv.getLockingGranularity() * MILLINANOS;
      long timeoutNanos = timeout * MILLINANOS;
      long nanosLeft = timeoutNanos - (myTimeEnv.getTimeNano() - startNanos);
      while (nanosLeft > 0) {
        checkStopped();
        if (lock.tryLock(Math.min(nanosLeft, granularity), TimeUnit.NANOSECONDS))
          return startNanos;
        nanosLeft = timeoutNanos - (myTimeEnv.getTimeNano() - startNanos);
      }
      throw new StructureLockingException(this + ":" + id + " failed to acquire lock in " + timeout + "ms");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StructureLockingException(this + ":" + id + " was interrupted", e);
    }
  }

  /**
   * A null lock is a no-op, which covers instances without global locking. Unlock failures are
   * logged and swallowed, except ThreadDeath.
   */
  private void safeUnlock(Lock lock) {
    if (lock == null)
      return;
    try {
      lock.unlock();
    } catch (Throwable e) {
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

    @Override
    public String toString() {
      return EntityLocker.this.toString() + ":" + myId;
    }

    public void acquire(long timeout) throws StructureLockingException {
      // The shared global lock is taken first, so withGlobalLock excludes entity work. If the
      // entity lock then fails, the shared lock is released before rethrowing.
      long startNanos = smartLock(myId, 0, timeout, myGlobalSharedLock);
      try {
        smartLock(myId, startNanos, timeout, myLock);
      } catch (Throwable t) {
        safeUnlock(myGlobalSharedLock);
        rethrow(t);
      }
    }

    /**
     * Preserves StructureLockingException and unchecked throwables as they are, and wraps anything
     * else.
     */
    private void rethrow(Throwable t) throws StructureLockingException {
      if (t instanceof StructureLockingException)
        throw (StructureLockingException) t;
      if (t instanceof Error)
        throw (Error) t;
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      throw new StructureLockingException(this + " failed while locking", t);
    }

    /**
     * Releases the entity lock before the global lock, in reverse of acquire, and releases the
     * global lock even if the first unlock throws.
     */
    public void release() {
      try {
        safeUnlock(myLock);
      } finally {
        safeUnlock(myGlobalSharedLock);
      }
    }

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
   * Supplies the clock and slice length; another TimeEnv can be passed through the package-private
   * constructor.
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
