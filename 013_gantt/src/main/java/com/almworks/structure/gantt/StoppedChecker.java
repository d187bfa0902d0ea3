package com.almworks.structure.gantt;

/**
 * Ends work in progress once the add-on is stopped: {@link #check()} throws when it is.
 */
public interface StoppedChecker {
  /**
   * Returns normally while the add-on runs. Throws once it is stopped.
   */
  void check();
}
