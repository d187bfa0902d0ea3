/*
 * Keeps Lucene index-based operations from running against an index that a JIRA full reindex is
 * rewriting. Plugin event listeners track reindex state. A foreground reindex start records a
 * nanoTime and bumps a sequence counter, completion or cancellation clears the time, and index
 * deactivation also bumps the sequence. isIndexUseProbablyPossible is a quick non-blocking check.
 * withReindexProtection waits until the index managers' write locks are free, runs the search, and
 * retries when the sequence moved during the run or a reader closed under it. startComponent must
 * run for the listeners to fire, and the read locks are obtained by reflection at construction.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.index.BulkOnlyIndexManager;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.index.IndexDeactivatedEvent;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.index.ReindexAllCancelledEvent;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.collect.Iterators;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimisticReindexLocker extends LifecycleAwareComponent implements ReindexLocker {
  private static final Logger logger = LoggerFactory.getLogger(OptimisticReindexLocker.class);

  private final IssueIndexManager myIndexManager;
  private final PluginEventManager myEventManager;
  private final IndexConsistencyChecker myIndexConsistencyChecker;
  /**
   * Configured in milliseconds and converted to nanoseconds to compare with System.nanoTime: the
   * default 30000 ms gives 30,000,000,000 ns, i.e. 30 seconds.
   */
  private final long myReindexEventEffectTTL = 1000 * 1000L * DarkFeatures.getInteger("structure.sync.reindex.eventTTL", 30000);
  /**
   * Caps total attempts, including those spent on the sleep-and-retry path, at 10 by default.
   */
  private final int myMaxOptimisticLoopCount = DarkFeatures.getInteger("structure.reindex.maxOptimisticLoopCount", 10);
  private final IndexLocks myIndexLocks;

  /**
   * 0 means no foreground full reindex is in progress. It is volatile because the event thread
   * writes it while search threads read it.
   */
  private volatile long myFullReindexStartTime;

  // if this is equal between two checks, we can assume no index changes have happened
  private final AtomicLong myReindexSequence = new AtomicLong();

  public OptimisticReindexLocker(IssueIndexManager indexManager, PluginEventManager eventManager, IndexConsistencyChecker indexConsistencyChecker) {
    myIndexManager = indexManager;
    myEventManager = eventManager;
    myIndexConsistencyChecker = indexConsistencyChecker;
    myIndexLocks = prepareIndexLocks();
  }

  @Nullable
  private IndexLocks prepareIndexLocks() {
    if (DarkFeatures.getBoolean("structure.sync.reindex.noLock")) {
      logger.warn("Structure will not lock out JIRA's full reindex during synchronization (structure.sync.reindex.noLock is set). Adverse side effects are possible if full lock-down reindex is started along with synchronization!");
      return null;
    }
    Lock defaultImLock = getReadLockField(DefaultIndexManager.class);
    if (defaultImLock == null) {
      logger.warn("Structure cannot lock out JIRA's full reindex: DefaultIndexManager component is not found or its Lock instance cannot be extracted. Please contact support@vendor.example");
      return null;
    }
    Lock bulkOnlyImLock = getReadLockField(BulkOnlyIndexManager.class);
    return new IndexLocks(defaultImLock, bulkOnlyImLock);
  }

  @Nullable
  private Lock getReadLockField(Class<? extends DefaultIndexManager> indexManagerClass) {
    try {
      DefaultIndexManager instance = ComponentAccessor.getComponentOfType(indexManagerClass);
      if (instance == null) {
        logger.warn("Cannot find " + indexManagerClass.getName() + " component");
        return null;
      }
      Object indexLock = CommonHacks.getField(instance, "indexLock");
      ReadWriteLock lock = (ReadWriteLock) CommonHacks.getField(indexLock, "indexLock");
      return lock.readLock();
    } catch (Exception e) {
      logger.warn("Cannot extract Lock instance from " + indexManagerClass.getName() + " component", e);
      return null;
    }
  }

  /**
   * Without registration no reindex events arrive: the start time stays 0 and the sequence never
   * moves, so only the lock and consistency checks remain in effect. A failure here is only
   * logged.
   */
  protected void startComponent() throws Exception {
    try {
      myEventManager.register(this);
    } catch (Exception e) {
      logger.warn("cannot register ReindexTracker", e);
    }
  }

  protected void stopComponent() {
    try {
      myEventManager.unregister(this);
    } catch (Exception e) {
    }
  }

  /**
   * Background reindexing does not block index use or bump the sequence; only a foreground full
   * reindex does.
   */
  @PluginEventListener
  public void onReindexStarted(ReindexAllStartedEvent event) {
    // event could be null
    if (event != null && !event.isUsingBackgroundIndexing()) {
      myFullReindexStartTime = System.nanoTime();
      myReindexSequence.incrementAndGet();
    }
  }

  @PluginEventListener
  public void onReindexCompleted(ReindexAllCompletedEvent event) {
    myFullReindexStartTime = 0;
  }

  @PluginEventListener
  public void onReindexCancelled(ReindexAllCancelledEvent event) {
    myFullReindexStartTime = 0;
  }

  /**
   * Bumping the sequence makes any protected operation in flight discard its result and retry.
   */
  @PluginEventListener
  public void onIndexDeactivated(IndexDeactivatedEvent event) {
    myReindexSequence.incrementAndGet();
  }

  @Override
  public boolean isIndexUseProbablyPossible() {
    if (!myIndexManager.isIndexAvailable()) return false;
    long reindexStartTime = myFullReindexStartTime;
    if (reindexStartTime != 0) {
      // if reindex is not happening right now (=start time is not set) or we're running for some reason too long,
      // just go ahead
      if (myReindexEventEffectTTL <= 0 || (System.nanoTime() - reindexStartTime) <= myReindexEventEffectTTL) return false;
    }
    // even if full reindex already reported to be finished, but index manager is still write-locked, it means indices might still be being written to
    if (myIndexLocks != null && myIndexLocks.isWriteLocked()) return false;
    if (!myIndexConsistencyChecker.isConsistent()) return false;
    return true;
  }

  @Override
  public <R> R withReindexProtection(@NotNull CallableSearch<R> code) throws SearchException {
    if (myIndexLocks == null) return code.call();

    boolean indexReaderClosedHappened = false;
    for (int attempt = 0; attempt < myMaxOptimisticLoopCount; attempt++) {
      // Retries flush thread-local searchers first so the next attempt does not reuse a reader
      // opened on the replaced index.
      if (attempt >= 1) {
        logger.warn("Structure is retrying a Lucene Index-based operation because of Reindex or concurrent replacement of the Index (attempt {})", attempt + 1);
        IndexUtils.flushThreadLocalSearchers();
      }
      // The wait comes before reading the sequence, so a reindex holding the write lock finishes
      // before the baseline is taken.
      myIndexLocks.waitUntilWriteLockIsReleased();
      long startSequence = myReindexSequence.get();
      try {
        R result = code.call();
        // A changed sequence means the result may have been read from an index being replaced, so
        // the result is dropped and the loop retries.
        boolean reindexHappened = myReindexSequence.get() != startSequence;
        if (reindexHappened) continue;
        return result;
      } catch (SearchException | RuntimeException e) {
        boolean reindexHappened = myReindexSequence.get() != startSequence;
        if (reindexHappened) { // probably AlreadyClosedException, IOException: Segments file, whatever, probably fine
          logger.debug("exception while working with index concurrently with full reindexing", e);
          // Reset so that a later reader closure without a reindex can again get its one delayed
          // retry.
          indexReaderClosedHappened = false; // we need one more retry now
        } else if (isIndexReaderClosed(e) && !indexReaderClosedHappened) {
          // AlreadyClosedException might happen on both sides of lock, simultaneously, when reopening and closing reader happen at same time. 
          // we assume it's done reading/opening near when exception is detected and thus resume operation after some interval
          // it's better not to retry immediately so next closing reader can get lock before us
          logger.debug("index reader closed concurrently, retrying", e);
          if (logger.isTraceEnabled()) {
            logger.trace("other threads: " + dumpThreadsWorkingWithIndexes());
          }
          // Only one sleep-and-retry per call is allowed for a reader closure with no reindex. A
          // second closure is rethrown unless a reindex in between has reset the flag.
          indexReaderClosedHappened = true;
          sleepWithSearchEx(1000);
        } else {
          // not reindex and not ignorable error
          if (logger.isTraceEnabled() && isIndexReaderClosed(e)) {
            logger.trace("AlreadyClosedException happened again. Other threads:" + dumpThreadsWorkingWithIndexes());
          }
          throw e;
        }
      }
    }
    logger.warn("Structure could not run a Lucene Index-based operation {} times in a row. This might indicate a problem with JIRA setup - either Lucene Index or Structure plugin are working incorrectly." +
            "Please contact support@vendor.example to investigate.", myMaxOptimisticLoopCount);
    // Reached after every attempt ended in a sequence change or a delayed retry.
    throw new StructureRuntimeException("ReindexLocker optimistic loop failed - too many attempts");
  }

  /**
   * Matches by simple class-name suffix anywhere in the cause chain, so this class needs no
   * compile-time reference to Lucene's exception type.
   */
  private static boolean isIndexReaderClosed(Throwable e) {
    if (e.getClass().getSimpleName().endsWith("AlreadyClosedException")) return true;
    return e.getCause() != null && isIndexReaderClosed(e.getCause());
  }

  private static void sleepWithSearchEx(long ms) throws SearchException {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException interrupted) {
      throw new SearchException("Interrupted while waiting for retry after concurrent closure of index reader");
    }
  }

  private static StringBuilder dumpThreadsWorkingWithIndexes() {
    try {
      return dumpThreadsWorkingWithIndexes0();
    } catch (Exception e) {
      logger.debug("capture of thread dump failed", e);
      return new StringBuilder("(capture of thread dump failed)");
    }
  }

  @NotNull
  private static StringBuilder dumpThreadsWorkingWithIndexes0() {
    StringBuilder dump = new StringBuilder();
    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    // Yields "" for the first matching thread and "\n\n" before each later one, so the dump has no
    // leading blank lines.
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle("\n\n"));
    // Stack traces are capped at 100 frames. Entries can be null, for example when a thread ended
    // after its id was listed.
    for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 100)) {
      if (threadInfo == null) continue;
      StackTraceElement[] stackTrace = threadInfo.getStackTrace();
      if (!hasIndexComponentsOnStack(stackTrace))
        continue;
      dump.append(sep.next());
      dump.append('"').append(threadInfo.getThreadName()).append('"')
              .append(" tid=").append(Long.toHexString(threadInfo.getThreadId()));
      dump.append("\n   java.lang.Thread.State: ").append(threadInfo.getThreadState());
      for (StackTraceElement ste : stackTrace) {
        dump.append("\n\tat ").append(ste);
      }
    }
    return dump;
  }

  /**
   * A substring match on "index" is deliberately broad, so unrelated threads whose names contain
   * it also appear in the trace dump.
   */
  private static boolean hasIndexComponentsOnStack(StackTraceElement[] stackTrace) {
    for (StackTraceElement ste : stackTrace) {
      // case-insensitive match on class and method names
      if (ste.getClassName().toLowerCase(Locale.ROOT).contains("index") || ste.getMethodName().toLowerCase(Locale.ROOT).contains("index"))
        return true;
    }
    return false;
  }

  /**
   * Holds the index managers' read locks: taking a read lock can only succeed or proceed while no
   * writer holds the matching write lock.
   */
  private static class IndexLocks {
    final Lock myDefaultIndexManagerLock;
    final Lock myBulkOnlyIndexManagerLock; // may be null

    IndexLocks(@NotNull Lock defaultIndexManagerLock, @Nullable Lock bulkOnlyIndexManagerLock) {
      myDefaultIndexManagerLock = defaultIndexManagerLock;
      myBulkOnlyIndexManagerLock = bulkOnlyIndexManagerLock;
    }

    boolean isWriteLocked() {
      return checkWriteLocked(myDefaultIndexManagerLock) || checkWriteLocked(myBulkOnlyIndexManagerLock);
    }

    void waitUntilWriteLockIsReleased() throws SearchException {
      waitForWriteLock(myDefaultIndexManagerLock);
      waitForWriteLock(myBulkOnlyIndexManagerLock);
    }

    /**
     * Failing to take the read lock at once is treated as write-locked. The lock is released only
     * if it was actually acquired, so no hold is left behind.
     */
    private boolean checkWriteLocked(Lock lock) {
      if (lock == null) return false;
      boolean readLocked = false;
      try {
        readLocked = lock.tryLock();
      } finally {
        if (readLocked) lock.unlock();
      }
      return !readLocked;
    }

    /**
     * Blocks on the read lock and releases it at once, so it returns only after any writer has let
     * go. It never holds the lock while the search runs. On interruption it restores the thread's
     * interrupt flag before throwing.
     */
    private void waitForWriteLock(Lock lock) throws SearchException {
      if (lock == null) return;
      try {
        lock.lockInterruptibly();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new SearchException("Interrupted while waiting for reindex lock");
      }
      // only release the lock once it has actually been acquired
      lock.unlock();
    }
  }
}
