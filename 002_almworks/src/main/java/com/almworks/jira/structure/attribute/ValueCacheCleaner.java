/*
 * Runs one background daemon thread that prunes cached attribute values by generation. The thread
 * alternates waitNextClean and clean: waitNextClean sleeps on mySleepLock until the next scheduled
 * time, while cache listener events go through handleSeenGeneration, which wakes it early when a
 * newer generation appears. Each clean first removes values at or below an age bound. It then
 * counts what is left per generation and, if the total is over the size limit, runs a second pass
 * with a higher bound. startComponent must set myActive before the thread starts, and
 * stopComponent clears it before interrupting, so the thread exits instead of restarting.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.almworks.jira.structure.util.BooleanRef;
import com.almworks.jira.structure.util.IntRef;
import com.almworks.jira.structure.util.JvmNanoTime;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically removes old values from all caches of {@link ValueCacheManager}.
 * <p>
 * There are two clean strategies:
 * <ul>
 *     <li> Age. Only {@link #myGenerationsLimit} latest generations are kept, values of older generations are removed
 *     (never going past {@link AttributeLoadingProtector#getLastUnusedGeneration()}).
 *     <li> Size. If more than {@link #myValuesCountLimit} values remain, values of the oldest generations are removed
 *     until the limit is met, again never going past the last unused generation.
 * </ul>
 * Forest caches that become empty are dropped. Cleaning runs every {@link #myCachesCleanInterval}; it is started
 * earlier when a newer generation is seen, but not more often than {@link #myMinIntervalBetweenCleans}.
 * </p>
 *
 * @see #myCachesCleanInterval
 * @see #myGenerationsLimit
 * @see #myValuesCountLimit
 */
public class ValueCacheCleaner extends LifecycleAwareComponent implements ValueCacheListener {
  private static final Logger logger = LoggerFactory.getLogger(ValueCacheCleaner.class);

  /**
   * How many latest generations are kept
   */
  private final int myGenerationsLimit = DarkFeatures.getInteger("structure.attribute.cleanup.generationsLimit", 10);
  /**
   * How many values may be in cache
   */
  private final int myValuesCountLimit = DarkFeatures.getInteger("structure.attribute.cleanup.valuesInCacheLimit", 10_000_000);
  /**
   * An interval between two consecutive clean calls
   */
  private final long myCachesCleanInterval = DarkFeatures.getLong("structure.attribute.cleanup.interval", TimeUnit.MINUTES.toMillis(5));
  /**
   * Minimum interval between two consecutive clean calls
   */
  private final long myMinIntervalBetweenCleans = DarkFeatures.getLong("structure.attribute.cleanup.minInterval", TimeUnit.SECONDS.toMillis(15));

  private final AttributeLoadingProtector myAttributeLoadingProtector;
  private final AttributeServiceSupport myAttributeServiceSupport;
  private final AttributeProcessRegistry myAttributeProcessRegistry;
  private final AttributePerformanceTracker myPerformanceTracker;

  /**
   * Numbers each worker thread's name, so a restarted worker gets a new suffix such as #2.
   */
  private final AtomicInteger myThreadCount = new AtomicInteger(0);

  /**
   * Read by the worker thread without locking; volatile makes the stop request from stopComponent
   * visible to it.
   */
  private volatile boolean myActive;

  /**
   * Set by startJobThread and cleared by the worker in its finally block, so stopComponent
   * interrupts only a live worker.
   */
  private volatile Thread myWorkerThread;

  /**
   * Highest generation reported by the listener methods. It only grows, and each raise is what
   * triggers an early clean.
   */
  private final AtomicInteger myLastSeenGeneration = new AtomicInteger();

  private final Object mySleepLock = new Object();

  /**
   * Guarded by mySleepLock. Null means a clean is requested as soon as the minimum interval
   * allows; otherwise it holds the time of the next regular clean. It starts as null, so the first
   * clean runs right after the minimum interval.
   */
  @Nullable
  private JvmNanoTime myNextCleanTime;

  public ValueCacheCleaner(AttributeServiceSupport attributeServiceSupport,
                           AttributeProcessRegistry attributeProcessRegistry,
                           AttributePerformanceTracker performanceTracker)
  {
    myAttributeLoadingProtector = attributeServiceSupport.getAttributeLoadingProtector();
    myAttributeServiceSupport = attributeServiceSupport;
    myPerformanceTracker = performanceTracker;
    myAttributeProcessRegistry = attributeProcessRegistry;
  }

  @Override
  protected void startComponent() {
    logger.debug("{} is starting", this);
    // Must be true before the thread starts, since doJob exits at once when myActive is false.
    myActive = true;
    startJobThread();
    myAttributeServiceSupport.getValueCacheObserver().addListener(this);
  }

  @Override
  protected void stopComponent() {
    logger.debug("{} is stopping", this);
    // Cleared before the interrupt so the worker's finally block sees an intended stop and does
    // not start a new thread.
    myActive = false;
    Thread t = myWorkerThread;
    if (t != null)
      t.interrupt();
    myAttributeServiceSupport.getValueCacheObserver().removeListener(this);
  }

  @Override
  public void onNewCachedValue(int generation) {
    handleSeenGeneration(generation);
  }

  @Override
  public void onCachedValueGenerationChange(int oldGeneration, int newGeneration) {
    handleSeenGeneration(newGeneration);
  }

  private void handleSeenGeneration(int generation) {
    // Lock-free maximum update: retries compareAndSet until it either stores a larger generation
    // or sees one at least as large. Example: with 7 stored, generation 7 changes nothing, while 8
    // stores 8 and calls wakeUp once.
    while (true) {
      int current = myLastSeenGeneration.get();
      if (current >= generation) break;
      if (myLastSeenGeneration.compareAndSet(current, generation)) {
        wakeUp();
        break;
      }
    }
  }

  @Override
  public String toString() {
    return "Structure-ValueCacheCleaner@" + Integer.toHexString(hashCode());
  }

  private void startJobThread() {
    myWorkerThread = new Thread(this::doJob);
    myWorkerThread.setContextClassLoader(getClass().getClassLoader());
    myWorkerThread.setName(this.toString() + '#' + myThreadCount.incrementAndGet());
    // Daemon, so this thread does not keep the JVM alive.
    myWorkerThread.setDaemon(true);
    myWorkerThread.start();
  }

  /**
   * The loop ends on InterruptedException from waitNextClean, or through finally on any other
   * exception thrown by clean. If myActive is still true at that point, the exit counts as
   * abnormal, and after a one-second pause a new worker thread is started.
   */
  private void doJob() {
    try {
      logger.info("{} has started", this);
      while (true) {
        if (!myActive) break;
        waitNextClean();
        clean();
      }
    } catch (InterruptedException e) {
      logger.debug("{} has been interrupted", this);
    } finally {
      myWorkerThread = null;
      if (myActive) {
        logger.warn("{} stopped abnormally, reincarnating", this);
        gracefulPauseBeforeReincarnation();
        // Checked again because stopComponent may run during the pause.
        if (myActive) startJobThread();
      } else {
        logger.info("{} has stopped", this);
      }
    }
  }

  private void gracefulPauseBeforeReincarnation() {
    try {
      // An interrupt during this pause only shortens it; the myActive check after it decides
      // whether to restart.
      Thread.sleep(1000);
    } catch (InterruptedException ignored) {}
  }

  private void wakeUp() {
    synchronized (mySleepLock) {
      // Clearing the scheduled time tells waitNextClean to stop waiting once the minimum interval
      // has passed; notify wakes the single worker waiting on the lock.
      myNextCleanTime = null;
      mySleepLock.notify();
    }
  }

  private void waitNextClean() throws InterruptedException {
    // The minimum interval counts from the start of this wait, that is, from the end of the
    // previous clean.
    JvmNanoTime minSleepUntil = JvmNanoTime.now().plus(myMinIntervalBetweenCleans, TimeUnit.MILLISECONDS);
    synchronized (mySleepLock) {
      while (true) {
        JvmNanoTime now = JvmNanoTime.now();
        // Leaves only when the minimum interval is over and an early clean was requested;
        // otherwise waits until the later of the scheduled time and the minimum. Example: with a
        // 15 s minimum and the next regular clean 5 minutes away, a wakeUp after 3 s sets the
        // schedule to null, the loop waits the remaining 12 s, then exits.
        if (now.isAfter(minSleepUntil) && myNextCleanTime == null) break;
        JvmNanoTime sleepUntil = myNextCleanTime != null ? JvmNanoTime.max(myNextCleanTime, minSleepUntil) : minSleepUntil;
        long sleepTime = JvmNanoTime.between(now, sleepUntil, TimeUnit.MILLISECONDS);
        // A non-positive remaining time means the scheduled time has come, so the wait ends
        // without a wakeUp. Re-checking inside the loop also covers spurious wake-ups from wait.
        if (sleepTime <= 0)
          break;
        mySleepLock.wait(sleepTime);
      }
      // The next regular clean is scheduled from the moment this wait ends, so regular cleans are
      // one interval apart start to start, with the clean's own duration inside that interval.
      myNextCleanTime = JvmNanoTime.now().plus(myCachesCleanInterval, TimeUnit.MILLISECONDS);
    }
  }

  private void clean() {
    // The performance frame is closed by try-with-resources whether or not the process completes.
    try (UniversalPerformanceTracker.TrackerFrame frame = myPerformanceTracker.cacheCleanup()) {
      try {
        // Runs inside a registered attribute process covering all dimensions; the process is
        // handed down to every cache visit.
        myAttributeProcessRegistry.runNewProcess(AttributeProcessDimension.forAll(), process -> {
          ValueCacheManager valueCacheManager = myAttributeServiceSupport.getValueCacheManagerIfPresent();
          if (valueCacheManager != null) {
            logger.debug("{}: clean action started", ValueCacheCleaner.this);
            CleanInfo cleanInfo = clean(valueCacheManager.getAllCaches(), process);
            logger.debug("{}: {} values removed, {} values retained",
              this,
              cleanInfo.getRemovedObjectsCount(),
              cleanInfo.getRetainedObjectsCount());
            frame.setTotal("removed", cleanInfo.getRemovedObjectsCount());
            frame.setTotal("retained", cleanInfo.getRetainedObjectsCount());
            frame.setTotal("totalSizeAfterClean", cleanInfo.getValueCacheSizeCounter().getTotalSize());
          } else {
            // When no cache manager is present, zero totals are still recorded so the frame always
            // carries these three figures.
            frame.setTotal("removed", 0);
            frame.setTotal("retained", 0);
            frame.setTotal("totalSizeAfterClean", 0);
          }
        });
      } catch (AttributeProcessException | StructureStoppedException e) {
        // Only these two exceptions end a clean quietly; any other exception escapes to doJob,
        // which then restarts the worker.
        logger.info("{} clean process was interrupted", this);
        // the interruption is logged at 'info' level, the stacktrace only at 'debug' level
        if (logger.isDebugEnabled()) {
          logger.debug("{} clean process interruption", this, e);
        }
      }
    }
  }

  private CleanInfo clean(List<ValueCacheManager.CacheHolder> caches, AttributeProcess process) throws AttributeProcessException {
    // Read once so both passes share the same upper bound; no value newer than the last unused
    // generation is removed by either pass.
    int lastUnusedGeneration = myAttributeLoadingProtector.getLastUnusedGeneration();
    logger.debug("{}: last unused generation = {}", this, lastUnusedGeneration);
    // age strategy
    int generationLimit = Math.min(myAttributeLoadingProtector.getCurrentGeneration() - myGenerationsLimit, lastUnusedGeneration);
    CleanInfo cleanInfo = cleanCaches(caches, generationLimit, process);
    // size strategy
    SortedMap<Integer, Integer> countByGenerations = cleanInfo
      .getValueCacheSizeCounter()
      .generations()
      .collect(Collectors.toMap(ValueCacheSizeCounter.GenerationInfo::getGeneration,
        ValueCacheSizeCounter.GenerationInfo::getCount,
        throwingMerger(),
        () -> new TreeMap<>(Comparator.naturalOrder())));
    logger.debug("{}: value count by generation map = {}", this, countByGenerations);
    // The TreeMap keeps generations ascending, which getLastGenerationToClean needs in order to
    // drop the oldest first. A duplicate generation makes throwingMerger throw
    // IllegalStateException, which ends the worker thread. The myActive check skips the second
    // pass once stopping has begun.
    if (!countByGenerations.isEmpty() && myActive) {
      int lastGenerationToClean = Math.min(getLastGenerationToClean(countByGenerations), lastUnusedGeneration);
      // A bound of 0 or less means the size limit is already met, or the last unused generation
      // allows no removal.
      if (lastGenerationToClean > 0) {
        int previouslyRemovedObjects = cleanInfo.getRemovedObjectsCount();
        // The second pass builds a fresh size counter, so the retained figures describe the caches
        // after both passes, while the first pass's removals are added to the removed count.
        cleanInfo = cleanCaches(caches, lastGenerationToClean, process).withAdditionalRemovedObjects(previouslyRemovedObjects);
      }
    }
    return cleanInfo;
  }

  /**
   * Visits every value of each cache, removing those at or below the bound and counting the rest
   * per attribute spec. A cache whose visit keeps nothing is passed to tryRemove.
   */
  private CleanInfo cleanCaches(List<ValueCacheManager.CacheHolder> caches, int lastGenerationToClean,
    AttributeProcess process) throws AttributeProcessException {
    IntRef totalRemovedObjectsCount = new IntRef();
    ValueCacheSizeCounter valueCacheSizeCounterRef = new ValueCacheSizeCounter();
    for (ValueCacheManager.CacheHolder cache : caches) {
      // Starts true and is cleared by the first kept value, so a cache that had no values at all
      // is also treated as empty.
      BooleanRef cacheIsEmpty = new BooleanRef(true);
      cache.visitCachedValues(spec -> (CachedValueVisitor<Object>) v -> {
        int generation = v.getGeneration();
        if (generation <= lastGenerationToClean) {
          // entry is too old -> remove it
          totalRemovedObjectsCount.value++;
          return CachedValueVisitor.Action.REMOVE;
        }
        cacheIsEmpty.value = false;
        valueCacheSizeCounterRef.count(spec, v);
        return CachedValueVisitor.Action.KEEP;
      }, process);
      if (cacheIsEmpty.value) {
        cache.tryRemove();
      }
    }
    return new CleanInfo(totalRemovedObjectsCount.value, valueCacheSizeCounterRef);
  }

  /**
   * Walks generations oldest first, subtracting each one's count until the remainder fits the
   * limit, and returns the last generation subtracted, or 0 if the total already fits. Example:
   * counts {3: 4M, 5: 5M, 8: 3M} with a 10M limit start at 12M; generation 3 is subtracted,
   * leaving 8M, which fits, so 3 is returned.
   */
  private int getLastGenerationToClean(SortedMap<Integer, Integer> countByGenerations) {
    int totalCount = countByGenerations.values().stream().mapToInt(it -> it).sum();
    int resultGeneration = 0;
    for (Map.Entry<Integer, Integer> entry : countByGenerations.entrySet()) {
      if (totalCount <= myValuesCountLimit) {
        break;
      }
      resultGeneration = entry.getKey();
      totalCount -= entry.getValue();
    }
    return resultGeneration;
  }

  /**
   * Merge function for Collectors.toMap that rejects a second entry for the same key instead of
   * combining the two.
   */
  private static <T> BinaryOperator<T> throwingMerger() {
    return (u,v) -> { throw new IllegalStateException(String.format("Duplicate key %s", u)); };
  }

  /**
   * Result of one cleaning pass: the removed count, plus the size counter of kept values, from
   * which the retained count is summed at construction.
   */
  public static class CleanInfo {

    private final int myRemovedObjectsCount;

    private final int myRetainedObjectsCount;

    private final ValueCacheSizeCounter myValueCacheSizeCounter;

    public CleanInfo(int removedObjectsCount, ValueCacheSizeCounter valueCacheSizeCounter) {
      myRemovedObjectsCount = removedObjectsCount;
      myRetainedObjectsCount = valueCacheSizeCounter.generations().mapToInt(ValueCacheSizeCounter.GenerationInfo::getCount).sum();
      myValueCacheSizeCounter = valueCacheSizeCounter;
    }

    /**
     * Keeps this counter and adds removals counted in an earlier pass.
     */
    protected CleanInfo withAdditionalRemovedObjects(int removedObjectsCount) {
      return new CleanInfo(myRemovedObjectsCount + removedObjectsCount, myValueCacheSizeCounter);
    }

    public int getRemovedObjectsCount() {
      return myRemovedObjectsCount;
    }

    public int getRetainedObjectsCount() {
      return myRetainedObjectsCount;
    }

    public ValueCacheSizeCounter getValueCacheSizeCounter() {
      return myValueCacheSizeCounter;
    }

  }

}
