package com.almworks.jira.structure.api.aggregate.progress;

import com.almworks.jira.structure.api.aggregate.Aggregate;

import org.jetbrains.annotations.NotNull;

/**
 * Makes progress aggregates.
 */
public interface ProgressAggregateFactory {
  /**
   * Progress from time tracking: time spent against time spent plus remaining estimate, weighted by time.
   *
   * @param resolvedComplete a resolved issue counts as done
   * @param includeSelf a parent's own time counts along with its children's
   */
  @NotNull
  Aggregate<? extends ProgressResult> getForTimeTracking(boolean resolvedComplete, boolean includeSelf);
}
