package com.almworks.jira.structure.api.aggregate;

import com.almworks.jira.structure.api.forest.Forest;
import com.atlassian.jira.issue.Issue;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Calculates aggregates for issues of a structure (values are cached per structure until the structure or the
 * issues change) or of a given forest.
 */
public interface AggregateCalculator {
  /**
   * Takes the structure by id and may answer from cached values; the forest form below works on
   * the forest it is given.
   */
  @NotNull
  AggregateResult calculate(Long structureId, Collection<? extends Issue> issues, Collection<? extends Aggregate> aggregates);

  @NotNull
  AggregateResult calculate(Forest forest, Collection<? extends Issue> issues, Collection<? extends Aggregate> aggregates);

  /** Drops all cached values. */
  void clearCache();
}
