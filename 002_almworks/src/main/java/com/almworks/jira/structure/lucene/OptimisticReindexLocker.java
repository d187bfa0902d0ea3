package com.almworks.jira.structure.lucene;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.ComponentManager;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Synchronizes index-based operations with JIRA's full reindex by <em>briefly</em> taking the read lock of the index,
 * then running the operation optimistically and retrying it if a reindex happened meanwhile.</p>
 * <p>Reindex events are received via {@link PluginEventManager}.</p>
 */
public class OptimisticReindexLocker extends LifecycleAwareComponent implements ReindexLocker {
  private static final Logger logger = LoggerFactory.getLogger(OptimisticReindexLocker.class);
  private final IssueIndexManager myIndexManager;
  private final PluginEventManager myEventManager;

  /** how long (in nanoseconds) a full reindex start event is considered to be in effect; non-positive means forever */
  private final long myReindexEventEffectTTL = 1000000L * Integer.getInteger("structure.sync.reindex.eventTTL", 30000);

  /** maximum number of attempts to run an index-based operation */
  private final int myMaxOptimisticLoopCount = Integer.getInteger("structure.reindex.maxOptimisticLoopCount", 10);

  private final Lock myLock;

  private volatile long myFullReindexStartTime;

  /** how many times we actually started a full reindex or deactivated an old index */
  private final AtomicLong myReindexSequence = new AtomicLong();

  public OptimisticReindexLocker(IssueIndexManager indexManager, PluginEventManager eventManager) {
    myIndexManager = indexManager;
    myEventManager = eventManager;
    myLock = prepareLock();
  }

  /**
   * Returns null when locking is switched off, no DefaultIndexManager is found, or the field
   * lookup fails. A null lock makes withReindexProtection run the code once, unguarded, and
   * isWriteLocked always report false.
   */
  private Lock prepareLock() {
    if (Boolean.getBoolean("structure.sync.reindex.noLock")) {
      logger.warn("Structure will not lock out JIRA's full reindex during synchronization (structure.sync.reindex.noLock is set). "
        + "Adverse side effects are possible if full lock-down reindex is started along with synchronization!");
      return null;
    }
    IssueIndexManager indexManager = null;
    List<IssueIndexManager> managers = ComponentManager.getComponentsOfType(IssueIndexManager.class);
    //noinspection ConstantConditions
    if (managers == null) {
      // in the worst case, we should get an empty list, but we'll just make sure:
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
        //noinspection ConstantConditions
        if (manager != null) classes.add(manager.getClass());
      }
      logger.warn("Structure cannot lock out JIRA's full reindex: DefaultIndexManager is not found among "
        + managers.size() + " candidates (" + classes + "). Please contact support@vendor.example");
      return null;
    }
    try {
      // reads the read lock of DefaultIndexManager's index lock via reflection
      Object indexLock = CommonHacks.getField(indexManager, "indexLock");
      ReadWriteLock lock = (ReadWriteLock) CommonHacks.getField(indexLock, "indexLock");
      return lock.readLock();
    } catch (Exception e) {
      logger.warn("Structure cannot lock out JIRA's full reindex: error extracting Lock instance. Please contact support@vendor.example", e);
    }

    return null;
  }

  @Override
  protected void startComponent() throws Exception {
    try {
      myEventManager.register(this);
    } catch (Exception e) {
      logger.warn("cannot register ReindexTracker", e);
    }
  }

  @Override
  protected void stopComponent() {
    try {
      myEventManager.unregister(this);
    } catch (Exception e) {
      // ignored
    }
  }

  @PluginEventListener
  public void onReindexStarted(ReindexAllStartedEvent event) {
    // A background reindex does not take the write lock, so it neither marks a start time nor
    // bumps the sequence.
    if (event != null && !event.isUsingBackgroundIndexing()) {
      // check for not null is just in case; is it possible that event is null? difficult to tell
      // ignore background full reindex
      myFullReindexStartTime = System.nanoTime();
      myReindexSequence.incrementAndGet();
    }
  }

  @PluginEventListener
  public void onReindexCompleted(ReindexAllCompletedEvent event) {
    // Only the start time is cleared here. The sequence keeps counting, so an operation that
    // spanned the reindex still sees a change and retries.
    myFullReindexStartTime = 0L;
  }

  @PluginEventListener
  public void onReindexCancelled(ReindexAllCancelledEvent event) {
    myFullReindexStartTime = 0L;
  }

  @PluginEventListener
  public void onIndexDeactivated(IndexDeactivatedEvent event) {
    // a deactivated index invalidates operations in progress, so it is treated like the start of a full reindex
    myReindexSequence.incrementAndGet();
  }

  // returns false when a full reindex is probably going on
  @Override
  public boolean isIndexUseProbablyPossible() {
    if (!myIndexManager.isIndexingEnabled())
      return false; // this should stop all of useless processing

    // Read once from the volatile field so the check and the age use the same value. With the
    // default of 30000 ms the TTL is 30000 * 1000000 = 3e10 ns, which is 30 s. Because nanoTime is
    // compared only as a difference, wraparound does no harm.
    long reindexStartTime = myFullReindexStartTime;
    // if reindex started and TTL has not expired (or TTL is disabled), then we act pessimistic.
    if (reindexStartTime != 0 && (myReindexEventEffectTTL <= 0 || System.nanoTime() - reindexStartTime <= myReindexEventEffectTTL))
      return false; // NB this is the fast path due to operator && - 1st condition is fast and often false

    if (isWriteLocked())
      return false;

    return true;
  }

  private boolean isWriteLocked() {
    // Without a lock the write state is unknown, so the index is assumed usable.
    if (myLock == null)
      return false;

    boolean readLocked = false;
    try {
      // This is only a probe. tryLock on the read lock fails while a writer holds the write lock.
      // A read lock that was gained is released at once.
      readLocked = myLock.tryLock();
    } finally {
      if (readLocked)
        myLock.unlock();
    }
    return !readLocked;
  }

  @Override
  public <R> R withReindexProtection(@NotNull CallableSearch<R> code) throws SearchException {
    if (myLock == null) {
      // without the index lock there is nothing to synchronize with, so just run once
      return code.call();
    }

    boolean indexReaderClosedHappened = false;

    // Each pass is one attempt. With the limit at zero or below, no attempt runs and the method
    // goes straight to the warning and exception.
    for (int attempt = 0; attempt < myMaxOptimisticLoopCount; attempt++) {
      if (attempt >= 1) {
        logger.warn("Structure is retrying a Lucene Index-based operation because of Reindex or concurrent replacement of the Index (attempt {})", attempt + 1);
        // Searchers cached per thread may belong to the old index, so they are dropped before
        // trying again.
        IndexUtils.flushThreadLocalSearchers();
      }

      // remember the reindex sequence while no full reindex holds the index lock
      long startSequence;
      // Taking the read lock waits while a full reindex holds the write lock, so the sequence is
      // read only between reindexes. The lock is released at once; the operation itself runs
      // unlocked.
      try {
        myLock.lockInterruptibly();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt(); // restore interrupt flag
        throw new SearchException("Interrupted while waiting for reindex lock");
      }
      try {
        startSequence = myReindexSequence.get();
      } finally {
        myLock.unlock();
      }

      try {
        R result = code.call();
        // A changed sequence means a reindex started or an index was deactivated during the call,
        // so the result may come from a replaced index.
        boolean reindexHappened = myReindexSequence.get() != startSequence;
        if (reindexHappened)
          continue; // the result may be stale, retry
        else
          return result;
      } catch (SearchException | RuntimeException e) {
        boolean reindexHappened = myReindexSequence.get() != startSequence;
        if (reindexHappened) {
          logger.debug("exception while working with index concurrently with full reindexing", e);
          // After a reindex the flag is cleared, so a later closed-reader error gets its own
          // paused retry.
          indexReaderClosedHappened = false;
          continue;
        } else {
          // Without a reindex, only a closed-reader error is retried, and only once in a row,
          // after a one second pause. Any other error is rethrown unchanged.
          if (isIndexReaderClosed(e) && !indexReaderClosedHappened) {
            // it can happen that there is no reindex, but our index reader is closed;
            // retry once after a pause
            logger.debug("index reader closed concurrently, retrying", e);
            if (logger.isTraceEnabled()) {
              logger.trace("other threads: " + dumpThreadsWorkingWithIndexes());
            }
            indexReaderClosedHappened = true;
            sleepWithSearchEx(1000);
            continue;
          }

          if (logger.isTraceEnabled() && isIndexReaderClosed(e)) {
            logger.trace("AlreadyClosedException happened again. Other threads:" + dumpThreadsWorkingWithIndexes());
          }
          throw e;
        }
      }
    }

    logger.warn("Structure could not run a Lucene Index-based operation {} times in a row. This might indicate a problem with JIRA setup - either Lucene Index or Structure plugin are working incorrectly." +
      "Please contact support@vendor.example to investigate.", myMaxOptimisticLoopCount);
    throw new StructureRuntimeException("ReindexLocker optimistic loop failed - too many attempts");
  }

  /**
   * Matches on the simple class name, so no Lucene class is needed here. The check walks the whole
   * cause chain.
   */
  private static boolean isIndexReaderClosed(Throwable e) {
    if (e.getClass().getSimpleName().endsWith("AlreadyClosedException")) {
      // e.g. org.apache.lucene.store.AlreadyClosedException
      return true;
    }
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

    // The first thread gets an empty separator and every later thread gets a blank line, so the
    // dump has no leading gap.
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle("\n\n"));
    // Stack depth is capped at 100 frames. A thread that ended meanwhile yields null and is
    // skipped.
    for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 100)) {
      if (threadInfo == null) {
        continue;
      }
      StackTraceElement[] stackTrace = threadInfo.getStackTrace();

      if (!hasIndexComponentsOnStack(stackTrace)) {
        continue;
      }

      dump.append(sep.next());
      dump.append('"').append(threadInfo.getThreadName()).append('"').append(" tid=").append(Long.toHexString(threadInfo.getThreadId()));
      dump.append("\n   java.lang.Thread.State: ").append(threadInfo.getThreadState());

      for (StackTraceElement ste : stackTrace) {
        dump.append("\n\tat ").append(ste);
      }
    }
    return dump;
  }

  private static boolean hasIndexComponentsOnStack(StackTraceElement[] stackTrace) {
    for (StackTraceElement ste : stackTrace) {
      // Locale.ROOT keeps lowercasing independent of the default locale. A thread is kept if any
      // class or method name on its stack contains "index".
      if (   ste.getClassName().toLowerCase(Locale.ROOT).contains("index")
          || ste.getMethodName().toLowerCase(Locale.ROOT).contains("index")) {
        return true;
      }
    }
    return false;
  }
}
