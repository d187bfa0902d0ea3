package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import org.jetbrains.annotations.NotNull;

/**
 * Base of aggregate loaders: keeps the spec.
 */
public abstract class AbstractAggregateLoader<T> implements AggregateAttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<T> mySpec;

  /**
   * The spec is kept as given. getAttributeSpec and toString both use it.
   */
  protected AbstractAggregateLoader(@NotNull AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @NotNull
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public String toString() {
    // Uses the concrete subclass's simple name, so log lines tell loaders apart.
    return getClass().getSimpleName() + "(" + mySpec + ")";
  }
}
