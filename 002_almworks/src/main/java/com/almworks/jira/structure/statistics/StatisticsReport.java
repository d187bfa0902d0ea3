/*
 * Holds an aggregated statistics report: the timestamp of the first day, the number of days
 * covered and a value per statistic name. The fields are final, but the map they reference is not
 * copied.
 */
package com.almworks.jira.structure.statistics;

import com.atlassian.annotations.Internal;

import java.util.HashMap;
import java.util.Map;

@Internal
public class StatisticsReport {

  public final long startDate;
  public final int dayCount;
  public final Map<String, Double> statistics;

  public StatisticsReport(long startDate, int dayCount, Map<String, Double> statistics) {
    this.startDate = startDate;
    this.dayCount = dayCount;
    this.statistics = statistics;
  }

  /**
   * An empty report starts at the given end date, covers zero days and has an empty mutable map.
   */
  public static StatisticsReport empty(long finishDate) {
    return new StatisticsReport(finishDate, 0, new HashMap<>());
  }
}
