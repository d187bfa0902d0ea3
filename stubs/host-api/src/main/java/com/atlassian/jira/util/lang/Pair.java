/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.lang;

import java.util.Objects;

public final class Pair<F, S> {
  private final F myFirst;
  private final S mySecond;

  private Pair(F first, S second) {
    myFirst = first;
    mySecond = second;
  }

  /** A pair of two values, none of them null. */
  public static <F, S> Pair<F, S> of(F first, S second) {
    return strictPairOf(first, second);
  }

  public static <F, S> Pair<F, S> strictPairOf(F first, S second) {
    if (first == null || second == null) throw new NullPointerException("pair of null");
    return new Pair<>(first, second);
  }

  /** A pair that may hold nulls. */
  public static <F, S> Pair<F, S> nicePairOf(F first, S second) {
    return new Pair<>(first, second);
  }

  public F first() {
    return myFirst;
  }

  public S second() {
    return mySecond;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Pair)) return false;
    Pair<?, ?> pair = (Pair<?, ?>) o;
    return Objects.equals(myFirst, pair.myFirst) && Objects.equals(mySecond, pair.mySecond);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFirst, mySecond);
  }

  @Override
  public String toString() {
    return "Pair[" + myFirst + ", " + mySecond + "]";
  }
}
