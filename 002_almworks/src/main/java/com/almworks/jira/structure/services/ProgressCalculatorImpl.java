/*
 * Computes time-tracking progress for issues, given either a forest or a structure id. Each
 * request asks the aggregate calculator for four aggregates in one call: the sums of original
 * estimate, remaining estimate and time spent, plus a progress aggregate. The per-issue values are
 * then packed into ProgressInfo. Missing or non-positive inputs short-circuit to
 * ProgressInfo.ZERO, or to an empty map, without calling the calculator.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.AggregateCalculator;
import com.almworks.jira.structure.api.aggregate.AggregateResult;
import com.almworks.jira.structure.api.aggregate.Aggregates;
import com.almworks.jira.structure.api.aggregate.progress.ProgressAggregateFactory;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.progress.ProgressCalculator;
import com.almworks.jira.structure.api.progress.ProgressInfo;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressCalculatorImpl implements ProgressCalculator {
  private static final Logger logger = LoggerFactory.getLogger(ProgressCalculatorImpl.class);
  private final Collection<Aggregate> myAggregates;
  private final AggregateCalculator myAggregateCalculator;
  private final Aggregate<? extends ProgressResult> myProgressAggregate;

  public ProgressCalculatorImpl(AggregateCalculator aggregateCalculator, ProgressAggregateFactory progressAggregateFactory) {
    myAggregateCalculator = aggregateCalculator;
    // The same instance is kept and used again for lookup in the results, so the value read back
    // matches the aggregate that was requested.
    myProgressAggregate = progressAggregateFactory.getForTimeTracking(true, true);

    // All four aggregates are computed together in one calculate call per request.
    myAggregates = Arrays.<Aggregate>asList(Aggregates.SUM_ORIGINAL_ESTIMATE, Aggregates.SUM_REMAINING_ESTIMATE, Aggregates.SUM_TIME_SPENT, myProgressAggregate);
  }

  @NotNull
  public ProgressInfo getProgressInfo(@Nullable Issue issue, @Nullable Forest forest) {
    // The issue must have a positive id; a null forest also yields ZERO instead of an error.
    if (issue == null || issue.getId() == null || issue.getId() <= 0 || forest == null) {
      return ProgressInfo.ZERO;
    }
    AggregateResult result = myAggregateCalculator.calculate(forest, Collections.singleton(issue), myAggregates);
    return getProgressInfo(result, issue);
  }

  @Override
  @NotNull
  public ProgressInfo getProgressInfo(@Nullable Long structureId, @Nullable Issue issue) throws StructureException {
    if (structureId == null || structureId <= 0 || issue == null || issue.getId() == null || issue.getId() <= 0) {
      return ProgressInfo.ZERO;
    }
    AggregateResult result = myAggregateCalculator.calculate(structureId, Collections.singleton(issue), myAggregates);
    return getProgressInfo(result, issue);
  }

  @NotNull
  public Map<Long,ProgressInfo> getProgressInfoMap(@Nullable Long structureId, @Nullable Collection<? extends Issue> issues) throws StructureException {
    if (structureId == null || structureId <= 0 || issues == null || issues.isEmpty()) {
      return Collections.emptyMap();
    }
    AggregateResult result = myAggregateCalculator.calculate(structureId, issues, myAggregates);
    Map<Long, ProgressInfo> map = new HashMap<Long, ProgressInfo>();
    for (Issue issue : issues) {
      if (issue != null && issue.getId() != null && issue.getId() > 0) {
        map.put(issue.getId(), getProgressInfo(result, issue));
      }
    }
    return map;
  }

  private ProgressInfo getProgressInfo(AggregateResult result, Issue issue) {
    ProgressResult value = result.getValue(issue, myProgressAggregate);
    Double progress = value != null ? value.getProgress() : null;
    // ZERO is returned whenever the progress value is absent, even if the estimate sums exist.
    if (progress == null) {
      return ProgressInfo.ZERO;
    }
    // The three sums are passed through Util.nnl before being stored alongside the progress value.
    return new ProgressInfo(
      Util.nnl(result.getValue(issue, Aggregates.SUM_ORIGINAL_ESTIMATE)),
      Util.nnl(result.getValue(issue, Aggregates.SUM_REMAINING_ESTIMATE)),
      Util.nnl(result.getValue(issue, Aggregates.SUM_TIME_SPENT)),
      progress);
  }

  /**
   * Only delegates; this class keeps no cache of its own.
   */
  public void clearCache() {
    myAggregateCalculator.clearCache();
  }
}
