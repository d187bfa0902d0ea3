/*
 * Tracks the largest forest size seen in updates and, once started, reports it with a size bucket
 * to the statistics manager. onForestUpdate swaps the shared record atomically when a forest is at
 * least as large, stamping it with the current time. The registered statistics source reads the
 * record and resets it to zero once it is older than the send interval, so a maximum only lasts
 * about one reporting period. Time comes from a replaceable TimeEnv so tests can control it.
 */
package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.util.CommonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class ForestUpdateStatisticsCollector extends LifecycleAwareComponent {
  static final int[] MAX_FOREST_BINS =
      new int[] {1000, 2000, 4000, 8000, 10000, 20000, 30000, 50000, 100000, 200000, 500000, 1000000};
  static final String MAX_FOREST_STAT = "maxForestSize";

  private final StructureStatisticsManager myStatisticsManager;
  private final long myStatisticsTtl;

  /**
   * Starts as size 0 stamped at time 0, so the first update of any size replaces it.
   */
  private final AtomicReference<MaxForestSizeRecord> myMaxUpdatedForestSize =
      new AtomicReference<>(new MaxForestSizeRecord(0, 0L));
  private volatile TimeEnv myTimeEnv = new TimeEnv();

  public ForestUpdateStatisticsCollector(StructureStatisticsManager statisticsManager) {
    myStatisticsManager = statisticsManager;
    // The record lifetime equals the send job interval and is compared against TimeEnv time
    // differences.
    myStatisticsTtl = statisticsManager.getSendJobInterval();
  }

  public void onForestUpdate(@NotNull VersionedForest forest) {
    long currentTime = myTimeEnv.getNow();
    int forestSize = forest.getForest().size();
    myMaxUpdatedForestSize.getAndUpdate(
        record -> forestSize >= record.maxForestSize ? new MaxForestSizeRecord(forestSize, currentTime) : record);
  }

  @Override
  protected void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(
        () -> {
          long currentTime = myTimeEnv.getNow();
          MaxForestSizeRecord maxForestSizeRecord = myMaxUpdatedForestSize.getAndUpdate(
              record -> {
                // With a TTL of 1000, a record stamped at 5000 and read at 6001 is reset, but read
                // at 6000 it is kept.
                boolean isOutdated = currentTime - record.timestamp > myStatisticsTtl;
                return isOutdated ? new MaxForestSizeRecord(0, 0L) : record;
              });
          // getAndUpdate returns the record from before the update, so this is the value that was
          // read, even when the stored record was just reset.
          int maxForestSize = maxForestSizeRecord.maxForestSize;
          String bin = StructureStatisticsManager.findBin(maxForestSize, MAX_FOREST_BINS);
          // On Data Center the bucket key gets a "dc." prefix, keeping the two deployment kinds in
          // separate counters.
          String binSuffix = CommonUtil.isDataCenter() ? "dc." + bin : bin;
          // One entry carries the raw maximum, the other counts 1 in the matching size bucket.
          return ImmutableMap.of(
              MAX_FOREST_STAT,
              (double) maxForestSize,
              MAX_FOREST_STAT + '.' + binSuffix,
              (double) 1);
        });
  }

  @VisibleForTesting
  void setTimeEnv(TimeEnv timeEnv) {
    myTimeEnv = timeEnv;
  }

  static class MaxForestSizeRecord {
    private final int maxForestSize;
    private final long timestamp;

    private MaxForestSizeRecord(int maxForestSize, long timestamp) {
      this.maxForestSize = maxForestSize;
      this.timestamp = timestamp;
    }
  }

  static class TimeEnv {
    public long getNow() {
      return System.currentTimeMillis();
    }
  }
}
