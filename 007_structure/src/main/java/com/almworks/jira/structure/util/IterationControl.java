package com.almworks.jira.structure.util;

/**
 * Lets a callee ask for an iteration to stop through a single cancel method.
 */
public interface IterationControl {
  void cancel();
}
