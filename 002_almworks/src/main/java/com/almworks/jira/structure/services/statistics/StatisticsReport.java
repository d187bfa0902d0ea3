/*
 * Holds one statistics report: a start timestamp, the number of days it covers and a map of named
 * numeric values.
 */
package com.almworks.jira.structure.services.statistics;

import java.util.HashMap;
import java.util.Map;

public class StatisticsReport {
  public final long startDate;
  public final int dayCount; // number of days for which this report exists
  public final Map<String,Double> statistics;

  public StatisticsReport(long startDate, int dayCount, Map<String, Double> statistics) {
    this.startDate = startDate;
    this.dayCount = dayCount;
    this.statistics = statistics;
  }

  /**
   * The given finish date becomes the start date, with zero days and a new, empty, mutable map.
   */
  public static StatisticsReport empty(long finishDate) {
    return new StatisticsReport(finishDate, 0, new HashMap<String, Double>());
  }
}
