package com.almworks.jira.structure.statistics.perf;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The statistics of one period of a {@link UniversalPerformanceTracker}: event counts, condition
 * counts, and per frame name the number of frames and their total time in milliseconds.
 */
public final class PerformanceSnapshot {
  private final long mySnapshotTime;
  private final Map<String, Long> myCountStatistics;
  private final Map<String, Long> myGlobalRatios;
  private final Map<String, Long> myFrameCounts;
  private final Map<String, Long> myFrameTimes;

  public PerformanceSnapshot(long snapshotTime, Map<String, Long> countStatistics, Map<String, Long> globalRatios,
    Map<String, Long> frameCounts, Map<String, Long> frameTimes)
  {
    mySnapshotTime = snapshotTime;
    myCountStatistics = Collections.unmodifiableMap(countStatistics);
    myGlobalRatios = Collections.unmodifiableMap(globalRatios);
    myFrameCounts = Collections.unmodifiableMap(frameCounts);
    myFrameTimes = Collections.unmodifiableMap(frameTimes);
  }

  /** End of the period, in milliseconds since the epoch. */
  public long getSnapshotTime() {
    return mySnapshotTime;
  }

  @NotNull
  public Map<String, Long> getCountStatistics() {
    return myCountStatistics;
  }

  @NotNull
  public Map<String, Long> getGlobalRatios() {
    return myGlobalRatios;
  }

  @NotNull
  public Map<String, Long> getFrameCounts() {
    return myFrameCounts;
  }

  @NotNull
  public Map<String, Long> getFrameTimes() {
    return myFrameTimes;
  }

  @Override
  public String toString() {
    return "PerformanceSnapshot(" + mySnapshotTime + ", counts=" + myCountStatistics + ", ratios=" + myGlobalRatios
      + ", frames=" + myFrameCounts + ", times=" + myFrameTimes + ")";
  }
}
