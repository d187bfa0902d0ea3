package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Base of single-row loaders: keeps the spec.
 */
public abstract class AbstractSingleRowAttributeLoader<T> implements SingleRowAttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<T> mySpec;

  /**
   * The spec is kept as given and returned by getAttributeSpec; subclasses read it directly
   * through mySpec.
   */
  protected AbstractSingleRowAttributeLoader(@NotNull AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @NotNull
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + mySpec + ")";
  }
}
