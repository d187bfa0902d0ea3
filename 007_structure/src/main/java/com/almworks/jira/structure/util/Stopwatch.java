/*
 * Accumulates call counts and elapsed nanoseconds across threads; start returns a System.nanoTime
 * token that end subtracts from the current time before logging a periodic summary.
 */
package com.almworks.jira.structure.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stopwatch {
  private static final Logger logger = LoggerFactory.getLogger(Stopwatch.class);
  /**
   * Five seconds, expressed in nanoseconds.
   */
  private static final long DEFAULT_OUTPUT_PERIOD = 5000000000L;

  private final String myName;
  private final long myOutputPeriod;
  private final AtomicInteger myCount = new AtomicInteger(0);
  private final AtomicLong myTotal = new AtomicLong(0);
  private final AtomicLong myLastOutput = new AtomicLong(0);

  public Stopwatch(String name, long outputPeriod) {
    if (name == null) throw new IllegalArgumentException("name must not be null");
    myName = name;
    myOutputPeriod = outputPeriod;
  }

  public Stopwatch(String name) {
    this(name, DEFAULT_OUTPUT_PERIOD);
  }

  public long start() {
    return System.nanoTime();
  }

  public void end(long start) {
    long now = System.nanoTime();
    int count = myCount.incrementAndGet();
    long total = myTotal.addAndGet(now - start);
    long last = myLastOutput.get();
    // compareAndSet lets only one of several racing threads log per period; e.g. a total of
    // 3,000,000 ns over 4 calls logs total=3ms avg=750000ns.
    if (now - last > myOutputPeriod && myLastOutput.compareAndSet(last, now)) {
      logger.error(String.format("\n ========= %s :: count=%d total=%dms avg=%dns",
              myName, count, total / 1000000, total / count));
    }
  }

  @Override
  public String toString() {
    return myName;
  }
}
