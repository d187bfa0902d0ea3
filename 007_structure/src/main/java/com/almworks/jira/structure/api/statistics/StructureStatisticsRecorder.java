package com.almworks.jira.structure.api.statistics;

import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records usage statistics (counts, users, value distributions) in the background.
 */
public interface StructureStatisticsRecorder {
  /**
   * Adds one to the total count of the feature.
   */
  void addTotalCountAsync(@NotNull String feature);

  /**
   * Like {@link #addTotalCountAsync(String)}, but never throws (for use where a failure must not
   * stop the caller).
   */
  void addTotalCountAsyncSafe(@NotNull String feature);

  /**
   * Takes an explicit value for the statistic instead of adding one.
   */
  void addTotalCountAsync(@NotNull String statName, double value);

  /**
   * Counts the current user among the users of the feature.
   */
  void addUniqueUserCountAsync(@NotNull String feature);

  /**
   * The user may be null.
   */
  void recordUserAsync(@NotNull String statName, @Nullable ApplicationUser user);

  void addTotalCountAndActiveUserAsync(@NotNull String feature);

  /**
   * Counts the value in the bin it falls into; {@code bins} are the upper bounds of the bins.
   */
  void addToIntValueDistrAsync(@NotNull String statPrefix, int value, @NotNull int... bins);

  /**
   * A source added here is kept until removeStatisticSource is called with it, so its figures keep
   * being reported until then.
   */
  void addStatisticSource(@NotNull StatisticSource source);

  void removeStatisticSource(@NotNull StatisticSource source);
}
