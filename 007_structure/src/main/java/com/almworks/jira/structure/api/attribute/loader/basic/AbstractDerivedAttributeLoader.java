package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Base of derived loaders: keeps the spec.
 */
public abstract class AbstractDerivedAttributeLoader<T> implements DerivedAttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<T> mySpec;

  /**
   * The spec is kept as given.
   */
  protected AbstractDerivedAttributeLoader(@NotNull AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @NotNull
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Override
  public String toString() {
    // Uses the subclass's simple name with the spec, so log lines tell loaders apart.
    return getClass().getSimpleName() + "(" + mySpec + ")";
  }
}
