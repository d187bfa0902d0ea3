package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.statistics.StatisticSource;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a row manager's total row count as one statistic.
 */
class RowStatisticSource implements StatisticSource {
  private final String myName;
  private final RowCounter myCounter;

  RowStatisticSource(String name, RowCounter counter) {
    myName = name;
    myCounter = counter;
  }

  @NotNull
  @Override
  public Map<String, Double> getStatistics() {
    // Always one entry; e.g. 1500 rows are reported as 1500.0.
    return Collections.singletonMap(myName, (double) myCounter.getTotalRowCount());
  }
}
