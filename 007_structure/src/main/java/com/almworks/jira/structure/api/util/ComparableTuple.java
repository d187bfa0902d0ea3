package com.almworks.jira.structure.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Ordered tuple of Strings and Numbers; equality means compareTo returns 0, not element-wise
 * equals.
 */
public final class ComparableTuple implements Comparable<ComparableTuple> {
  /**
   * Empty tuple; as a prefix of every tuple, it sorts before any non-empty one.
   */
  public static final ComparableTuple NIL = new ComparableTuple(new Object[0]);
  /**
   * Never shared with callers, because every factory builds or copies the array it passes in.
   */
  @NotNull
  private final Object[] myValue;

  private ComparableTuple(@NotNull Object[] value) {
    myValue = value;
  }

  public static ComparableTuple of(long number) {
    // Stored as a Long. of(1) and of(1.0) compare equal because both the long and double values
    // match.
    return new ComparableTuple(new Object[] {number});
  }

  public static ComparableTuple of(double number) {
    return new ComparableTuple(new Object[] {number});
  }

  public static ComparableTuple of(String string) {
    // Nulls are rejected here because compareElement would treat null as a Number and fail.
    if (string == null)
      throw new IllegalArgumentException();
    return new ComparableTuple(new Object[] {string});
  }

  public static ComparableTuple of(String a, String b) {
    if (a == null || b == null)
      throw new IllegalArgumentException();
    return new ComparableTuple(new Object[] {a, b});
  }

  public static ComparableTuple of(long a, long b) {
    // Sorted by a, then by b: (1,9) < (2,0).
    return new ComparableTuple(new Object[] {a, b});
  }

  /**
   * The array is copied, so later changes to the caller's array do not affect the tuple.
   */
  public static ComparableTuple of(String[] strings) {
    if (strings == null)
      throw new IllegalArgumentException();
    return new ComparableTuple(Arrays.copyOf(strings, strings.length));
  }

  public static ComparableTuple of(Long[] longs) {
    if (longs == null)
      throw new IllegalArgumentException();
    return new ComparableTuple(Arrays.copyOf(longs, longs.length));
  }

  public static ComparableTuple of(String a, long b) {
    if (a == null)
      throw new IllegalArgumentException();
    return new ComparableTuple(new Object[] {a, b});
  }

  public static ComparableTuple of(String a, long b, String c) {
    if (a == null || c == null)
      throw new IllegalArgumentException();
    return new ComparableTuple(new Object[] {a, b, c});
  }

  /**
   * Nested tuples are flattened: a list of 1 and the tuple ('a','b') gives (1,'a','b'). Nulls and
   * other types are rejected.
   */
  public static ComparableTuple of(List<?> values) {
    if (values == null)
      throw new IllegalArgumentException();
    List<Object> list = new ArrayList<>(values.size());
    for (Object v : values) {
      if (v == null)
        throw new IllegalArgumentException();
      // Only one level is unpacked, and that is enough: a nested tuple's array already holds only
      // Strings and Numbers.
      if (v instanceof String || v instanceof Number)
        list.add(v);
      else if (v instanceof ComparableTuple)
        list.addAll(Arrays.asList(((ComparableTuple) v).myValue));
      else
        throw new IllegalArgumentException();
    }
    return new ComparableTuple(list.toArray(new Object[list.size()]));
  }

  @Override
  public int compareTo(@NotNull ComparableTuple other) {
    int len1 = myValue.length;
    int len2 = other.myValue.length;
    int len = Math.min(len1, len2);
    for (int i = 0; i < len; i++) {
      // The first differing element decides: (1,'a') < (1,'b') < (2).
      int r = compareElement(myValue[i], other.myValue[i]);
      if (r != 0)
        return r;
    }
    // On a common prefix the shorter tuple sorts first: (1) < (1,2).
    return len1 == len2 ? 0 : len1 < len2 ? -1 : 1;
  }

  /**
   * Any String sorts after any Number; elements of the same kind compare normally.
   */
  private int compareElement(Object a, Object b) {
    if (a instanceof String) {
      if (b instanceof String)
        return ((String) a).compareTo((String) b);
      else
        return 1;
    } else {
      if (b instanceof String)
        return -1;
    }
    return compareNumbers((Number) a, (Number) b);
  }

  /**
   * Longs are compared first so large values stay exact: 2^53+1 and 2^53 have the same double but
   * different longs. Doubles then split values with the same integer part, such as 2.3 and 2.7.
   */
  private int compareNumbers(Number a, Number b) {
    long v1 = a.longValue();
    long v2 = b.longValue();
    if (v1 != v2)
      return v1 < v2 ? -1 : 1;
    // The long values are equal here, as for 2.3 and 2.7 (both give 2).
    double d1 = a.doubleValue();
    double d2 = b.doubleValue();
    if (d1 != d2)
      return d1 < d2 ? -1 : 1;
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ComparableTuple that = (ComparableTuple) o;
    // Consistent with compareTo, so (1L) equals (1.0) even though Long.equals(Double) is false.
    return compareTo(that) == 0;
  }

  /**
   * Numbers hash through their double value, so equal tuples such as (1L) and (1.0) also get equal
   * hash codes.
   */
  @Override
  public int hashCode() {
    int r = 0;
    // Large longs such as 2^53 and 2^53+1 share a hash while comparing differently. This is
    // allowed, since only equal tuples need equal hashes.
    for (Object v : myValue) {
      if (v instanceof String)
        r = r * 31 + v.hashCode();
      else
        r = r * 31 + new Double(((Number)v).doubleValue()).hashCode();
    }
    return r;
  }

  @Override
  public String toString() {
    StringBuilder r = new StringBuilder("(");
    String prefix = "";
    for (Object v : myValue) {
      r.append(prefix);
      // Strings are quoted so ('1') and (1) print differently, for example (1,'a').
      if (v instanceof String)
        r.append('\'').append(v).append('\'');
      else
        r.append(v);
      prefix = ",";
    }
    r.append(')');
    return r.toString();
  }
}
