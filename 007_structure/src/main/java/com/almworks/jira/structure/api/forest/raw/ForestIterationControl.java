package com.almworks.jira.structure.api.forest.raw;

/**
 * Handle given to a forest iteration callback: where the iteration is, and a way to stop it.
 */
public interface ForestIterationControl {
  /** Index of the current row in the forest. */
  int getIndex();

  /** Depth of the current row. */
  int getDepth();

  /** Stops the iteration after the current callback. */
  void cancel();

  /**
   * True once cancel() was called; the iteration ends after the current callback.
   */
  boolean isCancelled();
}
