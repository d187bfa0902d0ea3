/*
 * Lets callers run Lucene index work so that a concurrent lock-down full reindex in JIRA is
 * detected and the work is repeated. It borrows the read side of the index manager's own
 * read-write lock by reflection. It listens for reindex and deactivation events to keep a start
 * time and a sequence counter, and it compares that counter before and after each call. The event
 * fields are written by listeners and read by caller threads, which is why they are volatile and
 * atomic. Without the lock, every check is skipped and the code runs once.
 */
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

public class OptimisticReindexLocker extends LifecycleAwareComponent implements ReindexLocker {
  private static final Logger logger = LoggerFactory.getLogger(OptimisticReindexLocker.class);

  private final IssueIndexManager myIndexManager;
  private final PluginEventManager myEventManager;

  /**
   * This value is in nanoseconds, to match System.nanoTime, while the property is in milliseconds:
   * the default 30000 becomes 30,000,000,000 ns, or 30 s. A value of zero or less means a started
   * reindex blocks index use until it completes or is cancelled.
   */
  private final long myReindexEventEffectTTL =  1000000L *
    Integer.getInteger("structure.sync.reindex.eventTTL", 30000);
  /**
   * This is the total number of attempts per withReindexProtection call, the first one included.
   * With 0 or less, the loop never runs and the call fails at once.
   */
  private final int myMaxOptimisticLoopCount =
    Integer.getInteger("structure.reindex.maxOptimisticLoopCount", 10);

  /**
   * Holds the read side of the index manager's lock, or null when the lock is disabled by property
   * or cannot be found. A null lock turns off locking, retries and the write-lock probe.
   */
  private final Lock myLock;

  /**
   * Zero means no lock-down reindex is known to be running. Only onReindexStarted sets it to a
   * nonzero value.
   */
  private volatile long myFullReindexStartTime;
  /**
   * Raised on each lock-down reindex start and on each index deactivation. Callers compare it
   * before and after their work to detect that the index was replaced.
   */
  private final AtomicLong myReindexSequence = new AtomicLong();

  public OptimisticReindexLocker(IssueIndexManager indexManager, PluginEventManager eventManager) {
    myIndexManager = indexManager;
    myEventManager = eventManager;
    myLock = prepareLock();
  }

  /**
   * Finds a DefaultIndexManager among the registered IssueIndexManager components. It reads that
   * manager's indexLock field, then reads that object's own indexLock field as a ReadWriteLock.
   * Any failure is logged and yields null instead of an exception, so construction never fails.
   */
  private Lock prepareLock() {
    if (Boolean.getBoolean("structure.sync.reindex.noLock")) {
      logger.warn("Structure will not lock out JIRA's full reindex during synchronization " +
        "(structure.sync.reindex.noLock is set). Adverse side effects are possible if full lock-down reindex is " +
        "started along with synchronization!");
      return null;
    }

    IssueIndexManager indexManager = null;
    List<IssueIndexManager> managers = ComponentManager.getComponentsOfType(IssueIndexManager.class);
    if (managers == null)
      managers = Collections.<IssueIndexManager>emptyList();
    for (IssueIndexManager manager : managers) {
      if (manager instanceof DefaultIndexManager) {
        indexManager = manager;
        break;
      }
    }

    // The warning lists the classes that were found, so the logs show which managers were present.
    if (indexManager == null) {
      List<Class> classes = new ArrayList<Class>(managers.size());
      for (IssueIndexManager manager : managers) {
        if (manager != null)
          classes.add(manager.getClass());
      }
      logger.warn("Structure cannot lock out JIRA's full reindex: " +
        "DefaultIndexManager is not found among " + managers.size() + " candidates (" + classes + "). " +
        "Please contact support@plugin-vendor.example");
      return null;
    }

    try {
      Object indexLock = CommonHacks.getField(indexManager, "indexLock");
      ReadWriteLock lock = (ReadWriteLock) CommonHacks.getField(indexLock, "indexLock");
      // Only the read side is kept, so callers share it with each other and do not block one
      // another.
      return lock.readLock();
    } catch (Exception e) {
      logger.warn("Structure cannot lock out JIRA's full reindex: error extracting Lock instance. " +
        "Please contact support@plugin-vendor.example", e);
      return null;
    }
  }

  /**
   * Registers the listener methods below. If registration fails, those methods never fire: the
   * start time stays 0 and the sequence never changes, which leaves only the lock wait and the
   * closed-reader retry.
   */
  protected void startComponent() throws Exception {
    try {
      myEventManager.register(this);
    } catch(Exception e){
      logger.warn("cannot register ReindexTracker", e);
    }
  }

  protected void stopComponent() {
    try{
      myEventManager.unregister(this);
    } catch(Exception ignored) {}
  }

  @PluginEventListener
  public void onReindexStarted(ReindexAllStartedEvent event) {
    // Background reindexing is ignored. Only a lock-down reindex sets the start time and counts as
    // a replacement of the index.
    if (event != null && !event.isUsingBackgroundIndexing()) {
      myFullReindexStartTime = System.nanoTime();
      myReindexSequence.incrementAndGet();
    }
  }

  @PluginEventListener
  public void onReindexCompleted(ReindexAllCompletedEvent event) {
    // Clears only the start time. The sequence stays raised, so work that overlapped the reindex
    // is still repeated.
    myFullReindexStartTime = 0;
  }

  @PluginEventListener
  public void onReindexCancelled(ReindexAllCancelledEvent event) {
    myFullReindexStartTime = 0;
  }

  @PluginEventListener
  public void onIndexDeactivated(IndexDeactivatedEvent event) {
    // A deactivation counts like a reindex start, but it does not touch the start time.
    myReindexSequence.incrementAndGet();
  }

  /**
   * Returns false when indexing is disabled, when a lock-down reindex started within the TTL and
   * has not ended, or when the write side is held. For example, with the 30 s default, a reindex
   * started 10 s ago gives false, while one started 40 s ago with no completion event is ignored.
   * A true answer can go stale at once.
   */
  public boolean isIndexUseProbablyPossible() {
    if (!myIndexManager.isIndexingEnabled())
      return false;
    final long reindexStartTime = myFullReindexStartTime;
    if (reindexStartTime != 0 &&
      (myReindexEventEffectTTL <= 0 || (System.nanoTime() - reindexStartTime) <= myReindexEventEffectTTL))
    {
      return false;
    }
    if (isWriteLocked())
      return false;
    return true;
  }

  /**
   * Probes the write side: tryLock on the read side fails at once when another thread holds the
   * write lock. If the read lock is obtained, it is released straight away. With no lock, the
   * probe reports false.
   */
  private boolean isWriteLocked() {
    if (myLock == null)
      return false;
    boolean readLocked = false;
    try {
      readLocked = myLock.tryLock();
    } finally {
      if (readLocked)
        myLock.unlock();
    }
    return !readLocked;
  }

  /**
   * Performs the specified call under the lock that is also taken by full reindexing thread. If it can be proven
   * the reindex operation has happened (or is happening) before or during the call, the code is re-run.
   * Also catches exceptions related to Lucene being reinitialized concurrently.
   * Code should return quickly, the locking strategy is optimistic, i.e. expecting no concurrently running reindex.
   *
   * The code is expected to be idempotent to the extent that it won't fail if ran repeatedly, but of course it affect the behavior of the program if run more than once.
   *
   * @throws SearchException in case of interruption or problem reported by code
   */
  public <R> R withReindexProtection(@NotNull CallableSearch<R> code) throws SearchException {
    // Without the lock, no retry is done and exceptions pass straight through.
    if (myLock == null)
      return code.call();
    boolean indexReaderClosedHappened = false;
    for (int attempt = 0; attempt < myMaxOptimisticLoopCount; attempt++) {
      // On a retry, the searchers JIRA cached for this thread are dropped, since they may still
      // point at the replaced index.
      if (attempt >= 1) {
        logger.warn("Structure is retrying a Lucene Index-based operation because of Reindex or concurrent replacement of the Index (attempt {})", attempt + 1);
        IndexUtils.flushThreadLocalSearchers();
      }
      long startSequence;
      try {
        // Taking the read lock waits out a reindex that holds the write side, so the sequence is
        // read only after that reindex ends. The lock is released right away, and the code itself
        // runs unlocked.
        myLock.lockInterruptibly();
      } catch (InterruptedException e) {
        // Restores the interrupt flag before turning the interrupt into a SearchException.
        Thread.currentThread().interrupt();
        throw new SearchException("Interrupted while waiting for reindex lock");
      }
      try {
        startSequence = myReindexSequence.get();
      } finally {
        myLock.unlock();
      }
      try {
        R result = code.call();
        // If the counter moved, the result may come from a replaced index, so it is discarded. For
        // example, the sequence reads 5 before the call, a reindex start raises it to 6, and
        // attempt two reads 6 and runs the code again.
        final boolean reindexHappened = myReindexSequence.get() != startSequence;
        if (reindexHappened)
          continue;
        return result;
      } catch (SearchException | RuntimeException e) {
        final boolean reindexHappened = myReindexSequence.get() != startSequence;
        if (reindexHappened) {
          logger.debug("exception while working with index concurrently with full reindexing", e);
          // Reset so that a closed reader seen after this reindex gets its own single retry.
          indexReaderClosedHappened = false;
          continue;
        } else if (isIndexReaderClosed(e) && !indexReaderClosedHappened) {
          logger.debug("index reader closed concurrently, retrying", e);
          if (logger.isTraceEnabled()) {
            logger.trace("other threads: " + dumpThreadsWorkingWithIndexes());
          }
          indexReaderClosedHappened = true;
          sleepWithSearchEx(1000);
          continue;
        }
        if (logger.isTraceEnabled() && isIndexReaderClosed(e))
          logger.trace("AlreadyClosedException happened again. Other threads:" + dumpThreadsWorkingWithIndexes());
        throw e;
      }
    }
    logger.warn("Structure could not run a Lucene Index-based operation {} times in a row. " +
      "This might indicate a problem with JIRA setup - either Lucene Index or Structure plugin are working incorrectly." +
      "Please contact support@plugin-vendor.example to investigate.", myMaxOptimisticLoopCount);
    // Reached only when every attempt ended in a retry.
    throw new StructureRuntimeException("ReindexLocker optimistic loop failed - too many attempts");
  }

  /**
   * Matches by simple class name, so any class ending in AlreadyClosedException counts whatever
   * its package. It walks the cause chain recursively.
   */
  private static boolean isIndexReaderClosed(Throwable e) {
    if (e.getClass().getSimpleName().endsWith("AlreadyClosedException"))
      return true;
    return e.getCause() != null && isIndexReaderClosed(e.getCause());
  }

  private static void sleepWithSearchEx(long ms) throws SearchException {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new SearchException("Interrupted while waiting for retry after concurrent closure of index reader");
    }
  }

  /**
   * Never throws: a failed capture becomes placeholder text, since the dump only feeds trace
   * logging.
   */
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
    // Yields an empty string first and blank lines after that, so thread blocks are separated
    // without a leading blank line.
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle("\n\n"));
    // Captures at most 100 frames per thread. Entries for threads that have ended in the meantime
    // are null.
    for (ThreadInfo threadInfo : threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 100)) {
      if (threadInfo != null) {
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        if (hasIndexComponentsOnStack(stackTrace)) {
          dump.append(sep.next());
          dump.append('"').append(threadInfo.getThreadName()).append('"');
          dump.append(" tid=").append(Long.toHexString(threadInfo.getThreadId()));
          dump.append("\n   java.lang.Thread.State: ").append(threadInfo.getThreadState());
          for (StackTraceElement ste : stackTrace) {
            dump.append("\n\tat ").append(ste);
          }
        }
      }
    }
    return dump;
  }

  private static boolean hasIndexComponentsOnStack(StackTraceElement[] stackTrace) {
    for (StackTraceElement ste : stackTrace) {
      // Locale.ROOT keeps lowercasing the same under every locale, including Turkish, where 'I'
      // would otherwise not become 'i'.
      if (ste.getClassName().toLowerCase(Locale.ROOT).contains("index") || ste.getMethodName().toLowerCase(Locale.ROOT).contains("index"))
        return true;
    }
    return false;
  }
}
