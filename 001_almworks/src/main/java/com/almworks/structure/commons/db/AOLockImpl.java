/*
 * Keeps the AO maintenance lock as an is-locked flag on StructureBootstrapAO rows, read through a
 * non-expiring cache, and remembers the locking thread in a field. lock() and unlock() take an
 * internal write lock with a timeout, record the owner, write the flag to every bootstrap row and
 * invalidate the cache so that the next read reloads it. isLocked and isLockedByCurrentThread take
 * the read lock and combine the flag with the owner, so the locking thread sees the AO as unlocked
 * while every other thread sees it as locked. A bootstrap row is created when none exists.
 */
package com.almworks.structure.commons.db;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link AOLock} that keeps the lock flag in the database.<br>
 * The thread that locked the AO can still do normal operations;
 * for all other threads {@link #isLocked()} returns true until the AO is unlocked.
 */
@SuppressWarnings({"NullableProblems", "ConstantConditions"})
public class AOLockImpl implements AOLock, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOLock.class);
  private static final String LOCKED = "LOCKED";

  // Maximum wait in milliseconds for the internal read or write lock, read from a dark feature
  // with a default of 60000.
  private final  long myTimeout;
  private final Lock myReadLock;
  private final Lock myWriteLock;
  // Holds a single entry under the key LOCKED, loaded from the bootstrap rows by LockedFlagLoader.
  private final Cache<Object, Boolean> myLockedFlagCache;
  // Written only under the write lock and read under the read or write lock.
  private Thread myLockingThread;
  private final ActiveObjects myAO;
  private final AOInitializer myAOInitializer;

  public AOLockImpl(ActiveObjects ao, SyncToolsFactory syncToolsFactory, AOInitializer aoInitializer) {
    this(ao, syncToolsFactory, aoInitializer, "");
  }

  /**
   * @param name the plug-in's name before the lock's cache name, so that each plug-in's lock has its own flag
   */
  protected AOLockImpl(ActiveObjects ao, SyncToolsFactory syncToolsFactory, AOInitializer aoInitializer, String name) {
    myAO = ao;
    myAOInitializer = aoInitializer;
    // With the default empty name the cache is named "AOLock".
    myLockedFlagCache = syncToolsFactory.getNonExpiringCache(name + "AOLock", new LockedFlagLoader());
    ReadWriteLock rwl = new ReentrantReadWriteLock();
    myReadLock = rwl.readLock();
    myWriteLock = rwl.writeLock();
    myTimeout = DarkFeatures.getLong("structure.aolock.timeout", 60000L);
  }

  @Override
  public void lock() {
    lockWithTimeout(myWriteLock);
    try {
      // Refuses when the stored flag is already raised or this instance already has an owner, so
      // the lock is not reentrant: locking twice from the same thread also throws.
      if (isLockedFlagRaised() || (myLockingThread != null)) throw new StorageSubsystemException("AO is already locked");
      boolean success = false;
      try {
        lock0();
        success = true;
      } finally {
        // If lock0 threw, unlock0 clears the owner and the stored flag, so a half-applied lock is
        // not left behind.
        if (success) logger.warn("AO locked");
        else unlock0();
      }
    } finally {
      myWriteLock.unlock();
    }
    // give requests that checked the lock before it was taken a little time to finish
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      // Keeps the interrupt status and returns early instead of throwing; the lock remains taken.
      Thread.currentThread().interrupt();
    }
  }

  private void lockWithTimeout(Lock lock) {
    try {
      // Throws instead of blocking forever when the internal lock cannot be had within myTimeout.
      if (!lock.tryLock(myTimeout, TimeUnit.MILLISECONDS))
        throw new StorageSubsystemException("cannot acquire AOLock's internal lock in " + myTimeout + "ms");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StorageSubsystemException("interrupted when acquiring AOLock's internal lock", e);
    }
  }

  private void lock0() {
    assert myLockingThread == null || myLockingThread == Thread.currentThread() :
      myLockingThread + " " + Thread.currentThread();
    myLockingThread = Thread.currentThread();
    // The flag is written to the database first, and only then is the cache cleared, so the next
    // read sees the new state.
    updateLockEntities(true);
    myLockedFlagCache.invalidateAll();
  }

  @Override
  public void unlock() {
    unlock(false);
  }

  @Override
  public void forceUnlock() {
    unlock(true);
  }

  public void unlock(boolean force) {
    lockWithTimeout(myWriteLock);
    try {
      // Only the owning thread may unlock, unless force is set.
      if (myLockingThread != Thread.currentThread() && !force) throw new StorageSubsystemException(
          "AO is not locked by this thread");
      unlock0();
      logger.warn("AO unlocked");
    } finally {
      myWriteLock.unlock();
    }
  }

  private void unlock0() {
    // The owner is cleared before the database write, and the finally clause clears the cache, so
    // even a failed update leaves this instance without an owner and forces a reload of the flag.
    myLockingThread = null;
    try {
      updateLockEntities(false);
    } finally {
      myLockedFlagCache.invalidateAll();
    }
  }

  @NotNull
  private StructureBootstrapAO[] getBootstraps() {
    // Waits until AO is initialized before querying the table.
    myAOInitializer.awaitInitialization();
    StructureBootstrapAO[] bootstraps = myAO.find(StructureBootstrapAO.class);
    if (bootstraps.length != 0) return bootstraps;
    // Creates an unlocked row when the table is empty, so there is always a row to hold the flag.
    StructureBootstrapAO bootstrap = myAO.create(StructureBootstrapAO.class, new DBParam("C_IS_LOCKED", false));
    return new StructureBootstrapAO[] {bootstrap};
  }

  private void updateLockEntities(boolean isLocked) {
    boolean success = false;
    // A row that fails to save is skipped; the update fails only when no row was saved.
    for (StructureBootstrapAO ao : getBootstraps()) {
      ao.setIsLocked(isLocked);
      try {
        ao.save();
        success = true;
      } catch (ActiveObjectsException ignored) {
      }
    }
    if (!success) throw new StorageSubsystemException("Can't update AO lock state");
  }

  @Override
  public boolean isLocked() {
    lockWithTimeout(myReadLock);
    try {
      // The owning thread gets false here, so it can keep working while every other thread sees
      // the lock.
      return isLockedFlagRaised() && myLockingThread != Thread.currentThread();
    } finally {
      myReadLock.unlock();
    }
  }

  @Override
  public boolean isLockedByCurrentThread() {
    lockWithTimeout(myReadLock);
    try {
      return isLockedFlagRaised() && myLockingThread == Thread.currentThread();
    } finally {
      myReadLock.unlock();
    }
  }

  private boolean isLockedFlagRaised() {
    try {
      return myLockedFlagCache.get(LOCKED);
    } catch (Cache.LoadException e) {
      logger.error("Can't retrieve AO lock state");
      // If the state cannot be loaded, it is treated as locked.
      return true;
    }
  }

  public void clearCaches() {
    myLockedFlagCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  // Reports locked when any bootstrap row has its flag set.
  private final class LockedFlagLoader implements Cache.Loader<Object, Boolean> {
    @Override
    @NotNull
    public Boolean load(@NotNull Object key) throws Exception {
      StructureBootstrapAO[] structureBootstrapAOs = getBootstraps();
      for (StructureBootstrapAO ao : structureBootstrapAOs) {
        if (ao.isLocked()) return true;
      }
      return false;
    }
  }
}
