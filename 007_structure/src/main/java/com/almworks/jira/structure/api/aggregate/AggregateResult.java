package com.almworks.jira.structure.api.aggregate;

import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.Nullable;

/**
 * Values of aggregates for issues.
 */
public interface AggregateResult {
  /** A result without values. */
  AggregateResult EMPTY = new AggregateResult() {
    @Override
    public <T> T getValue(Issue issue, Aggregate<T> aggregate) {
      // EMPTY answers null for every issue and aggregate, the same as a value that was not
      // calculated, so callers cannot tell the two apart.
      return null;
    }

    @Override
    public <T> T getValue(Long issue, Aggregate<T> aggregate) {
      return null;
    }
  };

  /** @return the value, null if there is none or it was not calculated */
  @Nullable
  <T> T getValue(@Nullable Issue issue, Aggregate<T> aggregate);

  @Nullable
  <T> T getValue(@Nullable Long issue, Aggregate<T> aggregate);
}
