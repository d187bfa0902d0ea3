package com.almworks.jira.structure.api.forest;

import com.almworks.integers.LongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * How well a forest source made its forest: whether generation was stopped, how long each generator took and
 * which generators hit their limits (generator row ID to milliseconds, and to the limit hit).
 */
public interface ForestSourceHealthStatus {
  /**
   * Shared status for sources that generate nothing: not stopped, no times, no limits hit.
   */
  ForestSourceHealthStatus HEALTHY = new ForestSourceHealthStatus() {
    @Override
    public boolean isStopped() {
      return false;
    }

    @NotNull
    @Override
    public LongLongMap getGenerationTimes() {
      // A new map on each call, so a caller that changes it cannot alter HEALTHY for anyone else.
      return new LongLongHppcOpenHashMap();
    }

    @NotNull
    @Override
    public LongLongMap getHitLimits() {
      return new LongLongHppcOpenHashMap();
    }

    @Override
    public String toString() {
      return "healthy";
    }
  };

  /** True if generation was stopped (for example, it took too long), so the forest is not complete. */
  boolean isStopped();

  @NotNull
  LongLongMap getGenerationTimes();

  @NotNull
  LongLongMap getHitLimits();
}
