package com.almworks.jira.structure.statistics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Timestamps bound records: deletion excludes the given timestamp, while reports include it as
 * their end.
 */
public interface StatisticsService {

  /**
   * Deletes records prior to the given timestamp.
   * @param timestamp exclusive
   */
  void deleteBefore(long timestamp);

  /**
   * Persists statistics data for the given date: both total counts and unique user counts for each statistics name.
   * @param timestamp for which to collect
   * @param stats map of names to data
   */
  void recordStatistics(long timestamp, @NotNull Map<String, Statistic> stats);

  /**
   * Aggregates gathered data up to the given timestamp.
   * @param timestamp endDate, inclusive
   * @return report object
   */
  @NotNull
  StatisticsReport getStatisticsReport(long timestamp);

  /**
   * Counts unique users for the given time period.
   * @return 0 or positive unique user count
   */
  int getUniqueUserCount(String stat, long timestampFrom, long timestampTo);
}
