package com.almworks.jira.structure.attribute;

/**
 * How the values of a row attribute depend on the forest, through its own loader and the loaders it
 * depends on: the value cache picks the rows to invalidate on a forest change from these.
 */
public enum ForestDependency {
  /** Depends on the row's sub-tree (an aggregate). */
  AGGREGATE,
  /** Depends on the row's ancestors (a propagate). */
  PROPAGATE,
  /** Depends on the preceding rows (a scanning loader). */
  SCANNING,
  /** Depends on the whole forest: any change invalidates every value. */
  WHOLE_FOREST
}
