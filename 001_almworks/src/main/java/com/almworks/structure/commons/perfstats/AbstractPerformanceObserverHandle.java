/*
 * Measures wall time from handle creation until resolve is called, then passes the result to the
 * subclass. It also offers ordering and text formatting by elapsed time.
 */
package com.almworks.structure.commons.perfstats;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPerformanceObserverHandle<R> implements PerformanceObserverHandle<R>, Comparable<AbstractPerformanceObserverHandle> {

  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
  private static final String DELTA_FORMAT = "%4dms";

  private final long startTime = System.nanoTime();
  private final LocalDateTime startDateTime = LocalDateTime.now(ZoneId.systemDefault());

  private long deltaTime = 0;

  @Override
  public synchronized long resolve(R result) {
    // Elapsed time is measured from construction; a later resolve call overwrites the earlier
    // measurement.
    deltaTime = System.nanoTime() - startTime;
    resolve0(result);
    // This truncates (1.9 ms gives 1), while getDeltaTime rounds (1.9 ms gives 2).
    return TimeUnit.NANOSECONDS.toMillis(deltaTime);
  }

  @Override
  public int compareTo(@NotNull AbstractPerformanceObserverHandle o) {
    // Handles that were never resolved have a delta of 0 and sort first.
    return Long.compare(deltaTime, o.deltaTime);
  }

  protected abstract void resolve0(R result);

  public long getDeltaTime() {
    return Math.round(1. * deltaTime / 1e6);
  }

  protected String formatStartDateTime() {
    return DATE_FORMATTER.format(startDateTime);
  }

  protected String formatDeltaTime() {
    // The value is padded to four characters: 7 becomes "   7ms".
    return String.format(DELTA_FORMAT, getDeltaTime());
  }

}
