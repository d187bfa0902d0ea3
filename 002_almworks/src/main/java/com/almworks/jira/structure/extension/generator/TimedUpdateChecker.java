package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.generator.UpdateChecker;

/**
 * Tells that a generated forest is out of date once the given interval has passed since the checker was made (the
 * 2.x {@code api2g.generator.util.TimedUpdateChecker} on the current generator API).
 */
public class TimedUpdateChecker implements UpdateChecker {
  private final long myCreatedNs = System.nanoTime();
  private final long myIntervalNs;

  public TimedUpdateChecker(long intervalNs) {
    myIntervalNs = intervalNs;
  }

  @Override
  public boolean hasUpdate() {
    // Subtracting nanoTime values, rather than comparing them directly, stays correct across
    // overflow. An interval of zero or less is out of date at once.
    return System.nanoTime() - myCreatedNs >= myIntervalNs;
  }
}
