package com.almworks.jira.structure.api.attribute.loader;

import org.jetbrains.annotations.NotNull;

/**
 * How a loader's values depend on the forest.
 */
public enum ForestDependencyType {
  /** Not on the forest: the row or item alone. */
  INDEPENDENT,
  /** On the values of the row's children. */
  AGGREGATE,
  /** On the value of the row's parent. */
  PROPAGATE,
  /** On the value of the preceding row. */
  SCANNING;

  @NotNull
  public static ForestDependencyType getType(@NotNull AttributeLoader<?> loader) {
    // Checked in this order. A loader that implements more than one of these interfaces gets the
    // first match.
    if (loader instanceof AggregateAttributeLoader) return AGGREGATE;
    if (loader instanceof PropagateAttributeLoader) return PROPAGATE;
    if (loader instanceof ScanningAttributeLoader) return SCANNING;
    // Item, derived and single-row loaders all end up here.
    return INDEPENDENT;
  }

  public boolean is(@NotNull AttributeLoader<?> loader) {
    return getType(loader) == this;
  }
}
