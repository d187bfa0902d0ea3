package com.almworks.jira.structure.statistics.perf;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The statistics of a {@link UniversalPerformanceTracker} at the end of one period, each for the period (window) and
 * in total: the counted events (per bin of the event), the condition counts, and the timed requests by name.
 */
public final class PerformanceSnapshot {
  /**
   * Local date and time of the server, taken at the ping; no zone is stored.
   */
  private final LocalDateTime mySnapshotTime;
  private final Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> myCountStatistics;
  private final Map<String, RatioCounter.FullSnapshot> myGlobalRatios;
  private final Map<String, AggregatedStatisticsNode.Snapshot> myRootNodes;

  public PerformanceSnapshot(LocalDateTime snapshotTime, Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> countStatistics,
    Map<String, RatioCounter.FullSnapshot> globalRatios, Map<String, AggregatedStatisticsNode.Snapshot> rootNodes)
  {
    mySnapshotTime = snapshotTime;
    // The maps are wrapped as unmodifiable views, not copied, so the caller must not change them
    // after passing them in.
    myCountStatistics = Collections.unmodifiableMap(countStatistics);
    myGlobalRatios = Collections.unmodifiableMap(globalRatios);
    myRootNodes = Collections.unmodifiableMap(rootNodes);
  }

  /** End of the period. */
  @NotNull
  public LocalDateTime getSnapshotTime() {
    return mySnapshotTime;
  }

  /** For each event, its statistics by bin (as many as {@code BinUtil.getBinArrayLength(event.getBins())}). */
  @NotNull
  public Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> getCountStatistics() {
    return myCountStatistics;
  }

  /**
   * Keyed by the prefix given to globalRatio.
   */
  @NotNull
  public Map<String, RatioCounter.FullSnapshot> getGlobalRatios() {
    return myGlobalRatios;
  }

  /**
   * Keyed by frame name; a frame appears only after one of that name has closed.
   */
  @NotNull
  public Map<String, AggregatedStatisticsNode.Snapshot> getRootNodes() {
    return myRootNodes;
  }

  @Override
  public String toString() {
    // Only the keys are listed, to keep the text short.
    return "PerformanceSnapshot(" + mySnapshotTime + ", events=" + myCountStatistics.keySet() + ", ratios=" + myGlobalRatios.keySet()
      + ", roots=" + myRootNodes.keySet() + ")";
  }
}
