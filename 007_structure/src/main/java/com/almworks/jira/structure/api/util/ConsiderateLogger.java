package com.almworks.jira.structure.api.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Logs at most one warning per source within the interval and reports how many were suppressed.
 */
public class ConsiderateLogger {
  /**
   * In nanoseconds, because it is compared with System.nanoTime() differences.
   */
  private static long DEFAULT_INTERVAL = TimeUnit.MINUTES.toNanos(5);

  private final Logger myLogger;
  private final ConcurrentMap<String, SourceStats> myStats = new ConcurrentHashMap<String, SourceStats>();
  /**
   * Volatile so that a setInterval call is seen by threads that are already logging.
   */
  private volatile long myInterval = DEFAULT_INTERVAL;

  public ConsiderateLogger(Logger logger) {
    myLogger = logger;
  }

  /**
   * interval is in nanoseconds, like DEFAULT_INTERVAL; TimeUnit.SECONDS.toNanos(30) gives 30
   * seconds.
   */
  public ConsiderateLogger(Logger logger, long interval) {
    myLogger = logger;
    myInterval = interval;
  }

  /** Logs at info level, at most once per source in the interval. */
  public void info(String source, String message) {
    // computeIfAbsent gives one stats object per source even when threads race.
    SourceStats stats = myStats.computeIfAbsent(source, SourceStats::new);
    // info shares its per-source stats with warn, so info and warn for one source throttle each
    // other.
    if (stats.acceptWarning()) myLogger.info(source + ": " + message);
  }

  public void info(String source, String message, Throwable throwable) {
    SourceStats stats = myStats.computeIfAbsent(source, SourceStats::new);
    if (stats.acceptWarning()) myLogger.info(source + ": " + message, throwable);
  }

  public void warn(String source, String message) {
    if (acceptWarning(source))
      myLogger.warn(source + " " + message);
  }

  public void warn(String source, String message, Throwable throwable) {
    if (acceptWarning(source))
      myLogger.warn(source + " " + message, throwable);
  }

  /**
   * One SourceStats per distinct source string; entries stay until reset() is called.
   */
  private boolean acceptWarning(String source) {
    SourceStats stats = myStats.get(source);
    if (stats == null) {
      stats = new SourceStats(source);
      myStats.putIfAbsent(source, stats);
    }
    return stats.acceptWarning();
  }

  public void reset() {
    // Also drops the suppressed counts that have not been reported yet.
    myStats.clear();
  }

  /**
   * The interval is in nanoseconds. The new value is applied on the next check against every
   * source's last log time.
   */
  public void setInterval(long interval) {
    myInterval = interval;
  }

  private class SourceStats {
    private final String mySource;
    private final AtomicInteger myCount = new AtomicInteger();
    private volatile long myLastLogTime;

    public SourceStats(String source) {
      mySource = source;
    }

    /**
     * A zero myLastLogTime means this source has not logged yet, so its first warning always
     * passes.
     */
    public boolean acceptWarning() {
      long now = System.nanoTime();
      // The difference from the last log time is compared, not raw values, because nanoTime has no
      // fixed origin.
      if (myLastLogTime != 0 && now - myLastLogTime <= myInterval) {
        myCount.incrementAndGet();
        return false;
      }
      myLastLogTime = now;
      // The suppressed count is reported just before the accepted warning, then starts again from
      // zero.
      int count = myCount.getAndSet(0);
      if (count > 0)
        myLogger.warn(count + " warnings from " + mySource + " were not shown");
      return true;
    }
  }
}
