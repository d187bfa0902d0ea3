package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs attribute loads: each run gets a new generation (the values it reads or writes are marked with it, so
 * that the cache cleaner removes values no recent load used), is started again when the caches it works on are
 * cleared under it, and ends with a default result when it is cancelled or cannot finish.
 */
public class AttributeLoadingProtector {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoadingProtector.class);

  /**
   * Counts restarts, not runs: with the default of 10, a load is tried at most 11 times.
   */
  private final int myMaxRestarts = DarkFeatures.getInteger("structure.attribute.maxRestarts", 10);
  @NotNull
  private final ValueCacheListener myListener;
  private int myCurrentGeneration;
  /** Running loads by generation: generation to count. */
  private final TreeMap<Integer, Integer> myRunning = new TreeMap<>();

  public AttributeLoadingProtector(@NotNull ValueCacheListener listener) {
    myListener = listener;
  }

  public synchronized int getCurrentGeneration() {
    return myCurrentGeneration;
  }

  /** The latest generation that no running load uses, nor any older one. */
  public synchronized int getLastUnusedGeneration() {
    // With loads running on generations 5 and 7, this gives 4. With none running, it gives the
    // current generation.
    return myRunning.isEmpty() ? myCurrentGeneration : myRunning.firstKey() - 1;
  }

  public void safeRunWithGeneration(@NotNull ConsumerE<Integer, AttributeProcessException> task) {
    safeRunWithGeneration(null, generation -> {
      task.accept(generation);
      return null;
    });
  }

  /**
   * @return the task's result, or the default if the task was cancelled or needed more restarts than allowed
   */
  public <T> T safeRunWithGeneration(T defaultValue, @NotNull FunctionE<Integer, T, AttributeProcessException> task) {
    // Runs myMaxRestarts + 1 times, so a value of 0 allows one attempt and no restart.
    for (int attempt = 0; attempt <= myMaxRestarts; attempt++) {
      int generation = startGeneration();
      try {
        return task.apply(generation);
      } catch (AttributeLoadingNeedsRestartException e) {
        logger.debug("attribute loading restarts, attempt {}", attempt + 1);
      } catch (CancelledAttributeLoadingException e) {
        return defaultValue;
      } catch (AttributeProcessException e) {
        logger.warn("attribute loading stopped", e);
        return defaultValue;
      } finally {
        // Each attempt ends its own generation, even when it throws, so a failed or restarted load
        // does not hold back getLastUnusedGeneration.
        endGeneration(generation);
      }
    }
    logger.warn("attribute loading did not finish in {} restarts", myMaxRestarts);
    return defaultValue;
  }

  private int startGeneration() {
    int old;
    int generation;
    synchronized (this) {
      old = myCurrentGeneration;
      generation = ++myCurrentGeneration;
      myRunning.merge(generation, 1, Integer::sum);
    }
    // The listener is called outside the lock, so it never runs while holding this protector.
    myListener.onCachedValueGenerationChange(old, generation);
    return generation;
  }

  private synchronized void endGeneration(int generation) {
    // The entry goes away at a count of zero, so firstKey moves on to the oldest generation still
    // in use.
    myRunning.computeIfPresent(generation, (g, count) -> count > 1 ? count - 1 : null);
  }
}
