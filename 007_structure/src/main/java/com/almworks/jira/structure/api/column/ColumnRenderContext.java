package com.almworks.jira.structure.api.column;

import com.almworks.jira.structure.api.aggregate.AggregateResult;

import org.jetbrains.annotations.NotNull;

/**
 * The context in which cells are rendered.
 */
public interface ColumnRenderContext extends AttributeContext {
  /**
   * Values of the aggregates asked for with {@link ColumnRequestContext#prepareAggregate}; empty when none were
   * calculated.
   */
  @NotNull
  AggregateResult getPreparedAggregates();
}
