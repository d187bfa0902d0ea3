package com.almworks.structure.gantt;

/**
 * Whether a chart row's bar keeps a fixed duration (its work spread over the bar rather than the bar sized by it).
 */
@FunctionalInterface
public interface FixedDurationProvider {
  /**
   * This is asked per chart row id. Being functional, it can be a lambda.
   */
  boolean isFixedDuration(long rowId);
}
