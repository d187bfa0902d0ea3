package com.almworks.structure.commons.license;

/**
 * Provides the current time to the license manager
 */
public class LicenseTimeEnv {
  public long getNanoTime() {
    return System.nanoTime();
  }

  /**
   * Wall-clock milliseconds since the epoch, as used for expiration timestamps. getNanoTime has no
   * epoch and is only usable for intervals.
   */
  public long getMilliTime() {
    return System.currentTimeMillis();
  }
}
