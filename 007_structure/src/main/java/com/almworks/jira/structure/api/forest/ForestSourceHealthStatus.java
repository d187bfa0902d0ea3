package com.almworks.jira.structure.api.forest;

import com.almworks.integers.LongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * How well a forest source made its forest: whether generation was stopped, how long each generator took and
 * which generators hit their limits (generator row ID to milliseconds, and to the limit hit).
 */
public final class ForestSourceHealthStatus {
  public static final ForestSourceHealthStatus HEALTHY = new ForestSourceHealthStatus(false, new LongLongHppcOpenHashMap(), new LongLongHppcOpenHashMap());

  private final boolean myStopped;
  @NotNull
  private final LongLongMap myGenerationTimes;
  @NotNull
  private final LongLongMap myHitLimits;

  public ForestSourceHealthStatus(boolean stopped, @NotNull LongLongMap generationTimes, @NotNull LongLongMap hitLimits) {
    myStopped = stopped;
    myGenerationTimes = generationTimes;
    myHitLimits = hitLimits;
  }

  /** True if generation was stopped (for example, it took too long), so the forest is not complete. */
  public boolean isStopped() {
    return myStopped;
  }

  @NotNull
  public LongLongMap getGenerationTimes() {
    return myGenerationTimes;
  }

  @NotNull
  public LongLongMap getHitLimits() {
    return myHitLimits;
  }

  @Override
  public String toString() {
    return myStopped ? "stopped" : "healthy";
  }
}
