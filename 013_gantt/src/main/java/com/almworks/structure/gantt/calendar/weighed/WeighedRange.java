/*
 * Base for a span from start to finish that carries an integer weight. Subclasses supply the
 * duration and the test for whether the span starts after a given point. Equality and hashing use
 * start, finish and weight.
 */
package com.almworks.structure.gantt.calendar.weighed;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public abstract class WeighedRange<T extends Comparable<? super T>> {

  /**
   * The bounds are package-private, so same-package code such as WeighedTimeRange.of can read them
   * directly.
   */
  @NotNull
  final T myStart;
  @NotNull
  final T myFinish;

  final int myWeight;

  public WeighedRange(@NotNull T start, @NotNull T finish, int weight) {
    myStart = start;
    myFinish = finish;
    myWeight = weight;
  }

  @NotNull
  public T getStart() {
    return myStart;
  }

  @NotNull
  public T getFinish() {
    return myFinish;
  }

  public int getWeight() {
    return myWeight;
  }

  @NotNull
  public abstract Duration getDuration();

  /**
   * The merger calls this with its cursor to decide whether to emit a piece covering the gap up to
   * this range's start.
   */
  public abstract boolean isAfter(T dateTime);

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Equality requires the exact same runtime class, so two subclasses with equal bounds and
    // weight are never equal.
    if (o == null || getClass() != o.getClass()) return false;

    WeighedRange<?> that = (WeighedRange<?>) o;

    if (myWeight != that.myWeight) return false;
    if (!myStart.equals(that.myStart)) return false;
    return myFinish.equals(that.myFinish);

  }

  @Override
  public int hashCode() {
    int result = myStart.hashCode();
    result = 31 * result + myFinish.hashCode();
    result = 31 * result + myWeight;
    return result;
  }

  @Override
  public String toString() {
    return "{" +
       myStart +
       " - " + myFinish +
       ", " + myWeight +
       '}';
  }

}
