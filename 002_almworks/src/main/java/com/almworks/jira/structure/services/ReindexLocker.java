/*
 * Coordinates synchronization with JIRA's full reindex. Listener methods record when a
 * non-background reindex starts and clear that time when it ends, and isIndexUseProbablyPossible
 * reads this state; start() must register the instance for these events to arrive. lockReindex
 * acquires the read side of the index manager's internal read-write lock, found by reflection.
 * Each successful lockReindex is paired with unlockReindex. When the lock cannot be found, locking
 * is skipped and lockReindex simply returns true.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.util.Hacks;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.index.ReindexAllCancelledEvent;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReindexLocker {
  private static final Logger logger = LoggerFactory.getLogger(ReindexLocker.class);

  private final IssueIndexManager myIndexManager;
  private final PluginEventManager myEventManager;
  /**
   * The property is in milliseconds and is scaled to nanoseconds to compare with
   * System.nanoTime(); the default 30000 gives 3e10 ns. A value of 0 or less disables expiry.
   */
  private final long myReindexEventEffectTTL = 1_000_000L * Integer.getInteger("structure.sync.reindex.eventTTL", 30_000);
  /**
   * Milliseconds to wait in tryLock; the default is 5000.
   */
  private final long myLockWaitTime = Integer.getInteger("structure.sync.reindex.lockWait", 5_000);

  /**
   * Null whenever locking is unavailable or turned off; lockReindex and unlockReindex then do
   * nothing.
   */
  private final Lock myLock;
  /**
   * Zero means no lock-down reindex is being tracked.
   */
  private volatile long myFullReindexStartTime;

  public ReindexLocker(IssueIndexManager indexManager, PluginEventManager eventManager) {
    myIndexManager = indexManager;
    myEventManager = eventManager;
    myLock = prepareLock();
  }

  private Lock prepareLock() {
    if (Boolean.getBoolean("structure.sync.reindex.noLock")) {
      logger.warn("Structure will not lock out JIRA's full reindex during synchronization (structure.sync.reindex.noLock is set). " +
        "Adverse side effects are possible if full lock-down reindex is started along with synchronization!");
      return null;
    }

    IssueIndexManager indexManager = null;
    // The lock is taken from the first DefaultIndexManager among the registered components, not
    // from the injected myIndexManager.
    List<IssueIndexManager> managers = ComponentManager.getComponentsOfType(IssueIndexManager.class);
    if (managers == null) {
      managers = Collections.emptyList();
    }
    for (IssueIndexManager manager : managers) {
      if (manager instanceof DefaultIndexManager) {
        indexManager = manager;
        break;
      }
    }
    if (indexManager == null) {
      List<Class> classes = new ArrayList<Class>(managers.size());
      for (IssueIndexManager manager : managers) {
        if (manager == null)
          continue;
        classes.add(manager.getClass());
      }
      logger.warn("Structure cannot lock out JIRA's full reindex: DefaultIndexManager is not found among " +
        managers.size() + " candidates (" + classes + "). " +
        "Please contact support@plugin-vendor.example");
      return null;
    }


    try {
      // Reads a field named indexLock, then a field of the same name inside it. A missing field or
      // a failed cast lands in the catch below and turns locking off.
      Object indexLock = Hacks.getField(indexManager, "indexLock");
      ReadWriteLock lock = (ReadWriteLock) Hacks.getField(indexLock, "indexLock");
      return lock.readLock();
    } catch (Exception e) {
      logger.warn("Structure cannot lock out JIRA's full reindex: error extracting Lock instance. " +
        "Please contact support@plugin-vendor.example", e);
      return null;
    }
  }

  public void start() {
    try {
      myEventManager.register(this);
    } catch (Exception e) {
      logger.warn("cannot register ReindexTracker", e);
    }
  }

  public void stop() {
    try {
      myEventManager.unregister(this);
    } catch (Exception e) {
      // ignore
    }
  }

  @PluginEventListener
  public void onReindexStarted(ReindexAllStartedEvent e) {
    // Only a reindex that is not using background indexing is recorded; a background reindex
    // leaves the state unchanged.
    if (e != null && !e.isUsingBackgroundIndexing()) {
      myFullReindexStartTime = System.nanoTime();
    }
  }

  @PluginEventListener
  public void onReindexCompleted(ReindexAllCompletedEvent e) {
    // Completion and cancellation clear the time whatever kind of reindex ended.
    myFullReindexStartTime = 0;
  }

  @PluginEventListener
  public void onReindexCancelled(ReindexAllCancelledEvent e) {
    myFullReindexStartTime = 0;
  }

  public boolean isIndexUseProbablyPossible() {
    if (!myIndexManager.isIndexingEnabled())
      return false;

    long reindexStartTime = myFullReindexStartTime;
    // Example: with TTL 3e10 ns and a start 40 s ago, the elapsed 4e10 ns exceeds the TTL, so this
    // returns true and a lost completion event cannot block index use forever.
    return reindexStartTime == 0 || (myReindexEventEffectTTL > 0 && System.nanoTime() - reindexStartTime > myReindexEventEffectTTL);
  }

  /**
   * @return true if locking is not available in the environment and can proceed without locking,
   * or if the lock was acquired within the wait time.
   */
  public boolean lockReindex() {
    if (myLock == null)
      return true;
    try {
      // Returns false if the read lock is not obtained within the wait time.
      return myLock.tryLock(myLockWaitTime, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it, then reports failure.
      Thread.currentThread().interrupt();
    }
    return false;
  }

  /**
   * Call this only after a lockReindex that returned true; with a null lock it does nothing.
   */
  public void unlockReindex() {
    if (myLock != null) {
      myLock.unlock();
    }
  }
}
