package com.almworks.structure.gantt.services;

/**
 * Tells whether the item of a chart row is resolved; resolved rows are not held back by scheduling conflicts and
 * get unlimited slack.
 */
@FunctionalInterface
public interface ResolutionProvider {
  /**
   * Keyed by the chart's row id.
   */
  boolean isResolved(long rowId);
}
