/*
 * Wraps a System.nanoTime reading in an immutable value that can be shifted by a duration,
 * measured against another reading, and compared with other readings.
 */
package com.almworks.jira.structure.util;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Represents value of {@link System#nanoTime()}.
 * Use only to compare with other {@code JvmNanoTime} values.
 */
public class JvmNanoTime {
  private final long myNanos;

  private JvmNanoTime(long nanos) {
    myNanos = nanos;
  }

  public static JvmNanoTime now() {
    return new JvmNanoTime(System.nanoTime());
  }

  public static JvmNanoTime of(long nanoTime) {
    return new JvmNanoTime(nanoTime);
  }

  public JvmNanoTime plus(long duration, TimeUnit unit) {
    return new JvmNanoTime(myNanos + unit.toNanos(duration));
  }

  public boolean isBefore(@NotNull JvmNanoTime time) {
    // Compares by subtracting so that a counter wrapping past Long.MAX_VALUE still orders
    // correctly: with this at Long.MAX_VALUE and time at Long.MIN_VALUE the difference is -1, so
    // this is before time.
    return myNanos - time.myNanos < 0;
  }

  public boolean isAfter(@NotNull JvmNanoTime time) {
    return myNanos - time.myNanos > 0;
  }

  public static JvmNanoTime max(@NotNull JvmNanoTime t1, @NotNull JvmNanoTime t2) {
    // When both times are equal, t2 is returned.
    return t1.isAfter(t2) ? t1 : t2;
  }

  public static long between(@NotNull JvmNanoTime t1, @NotNull JvmNanoTime t2, @NotNull TimeUnit units) {
    // Positive when t2 is later; TimeUnit.convert truncates, so 1999999 ns gives 1 ms.
    return units.convert(t2.myNanos - t1.myNanos, TimeUnit.NANOSECONDS);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JvmNanoTime that = (JvmNanoTime) o;
    return myNanos == that.myNanos;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myNanos);
  }

  @Override
  public String toString() {
    return Long.toString(myNanos);
  }
}
