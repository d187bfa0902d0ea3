package com.almworks.jira.structure.api2g.attribute.loader;

/**
 * How a loader's value depends on the forest: not at all, on the children's values (aggregate), or on
 * the parent's value (propagate).
 */
public enum ForestDependencyType {
  INDEPENDENT,
  AGGREGATE,
  PROPAGATE;

  public static ForestDependencyType getType(AttributeLoader<?> loader) {
    // The checks run in this order, so a loader that is both Aggregate and Propagate counts as
    // AGGREGATE. A loader of none of the three kinds throws, and so does is().
    if (loader instanceof AttributeLoader.Aggregate)
      return AGGREGATE;
    if (loader instanceof AttributeLoader.Propagate)
      return PROPAGATE;
    if (loader instanceof AttributeLoader.ForestIndependent)
      return INDEPENDENT;
    throw new IllegalArgumentException("unknown loader kind " + loader);
  }

  public boolean is(AttributeLoader<?> loader) {
    return getType(loader) == this;
  }
}
