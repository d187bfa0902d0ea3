package com.almworks.jira.structure.expr;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregations that formulas can use ("sum{...}", "jql{...}"), by canonical name.
 */
public interface ExprAggregationProvider {
  /**
   * Null when no aggregation has this canonical name.
   */
  @Nullable
  ExprAggregation getAggregation(String name);

  @Nullable
  ExprAggregationInfo getAggregationInfo(String name);

  /**
   * @return a new list, which the caller may change
   */
  @NotNull
  List<ExprAggregationInfo> getAvailableAggregations();
}
