package com.almworks.jira.structure.util;

/**
 * A task that runs at most once in a given interval however often it is asked to; asks made while a run is pending
 * join that run. Disabled, it ignores asks.
 */
public interface ThrottledRunnable extends Runnable {
  /**
   * While disabled, run() does nothing and the ask is not remembered for later.
   */
  void setEnabled(boolean enabled);

  boolean isEnabled();
}
