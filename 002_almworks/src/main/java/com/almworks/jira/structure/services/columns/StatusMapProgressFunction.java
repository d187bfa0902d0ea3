/*
 * Turns an issue's status into a progress fraction by looking up the status ID in a map of
 * percentages. A null issue, a missing status, or a status not in the map all give null.
 */
package com.almworks.jira.structure.services.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.google.common.base.Function;

import java.util.Map;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

final class StatusMapProgressFunction implements Function<Issue, Double> {
  @NotNull
  private final Map<String, Integer> myStatusHistMap;

  public StatusMapProgressFunction(@NotNull Map<String, Integer> statusHistMap) {
    myStatusHistMap = statusHistMap;
  }

  @Override
  public Double apply(@Nullable Issue issue) {
    if (issue == null)
      return null;
    Status statusObject = issue.getStatusObject();
    if (statusObject == null)
      return null;
    String statusId = statusObject.getId();
    Integer percent = myStatusHistMap.get(statusId);
    if (percent == null)
      return null;
    // Percent becomes a fraction between 0 and 1. For example, 75 gives 0.75, 120 is clamped to 1,
    // and -5 is clamped to 0.
    return Math.min(Math.max(0.01 * percent, 0), 1);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StatusMapProgressFunction that = (StatusMapProgressFunction) o;

    // Two instances are equal only when their status-to-percent maps are equal, which matches
    // hashCode below.
    if (!myStatusHistMap.equals(that.myStatusHistMap)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myStatusHistMap.hashCode();
  }
}
