package com.almworks.jira.structure.api.statistics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A component that adds its own figures to the usage statistics report.
 */
public interface StatisticSource {
  /**
   * @return statistic name to value
   */
  @NotNull
  Map<String, Double> getStatistics();
}
