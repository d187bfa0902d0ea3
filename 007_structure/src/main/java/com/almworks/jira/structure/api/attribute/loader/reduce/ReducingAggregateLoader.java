package com.almworks.jira.structure.api.attribute.loader.reduce;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An aggregate that reduces its children's values and its own with itself as the reducer, by the spec's strategy.
 */
public abstract class ReducingAggregateLoader<T> extends AbstractAggregateLoader<T> implements ValueReducer<T> {
  @NotNull
  private final ReductionStrategy<T> myStrategy;

  protected ReducingAggregateLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
    // The strategy is picked once, from the spec's params at construction.
    myStrategy = ReductionStrategy.forStrategyType(ReductionStrategy.getStrategyType(spec));
  }

  /** The row's own value. */
  @NotNull
  protected abstract AttributeValue<T> getSelfValue(AggregateAttributeContext context);

  public AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context) {
    // The own value is wrapped in a supplier, so getSelfValue runs only if the strategy and
    // reducer ask for it. An error among the children returns before that.
    return myStrategy.apply(() -> getSelfValue(context), childrenValues, this);
  }
}
