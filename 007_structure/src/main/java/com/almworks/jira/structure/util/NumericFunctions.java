/*
 * Converts nullable Numbers to long or double, falling back to either zero or null, and can first
 * apply a Guava Function to an item to get the Number. The item-taking overloads give the fallback
 * when either the item or the function is null, and the nonNegative variants clamp anything below
 * zero up to zero.
 */
package com.almworks.jira.structure.util;

import com.atlassian.annotations.PublicApi;
import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

@PublicApi
public final class NumericFunctions {
  public static long longOrZero(Number v) {
    return v == null ? 0 : v.longValue();
  }

  public static <T> long longOrZero(T item, Function<? super T, ? extends Number> function) {
    return item == null || function == null ? 0 : longOrZero(function.apply(item));
  }

  @Nullable
  public static Long longOrNull(Number v) {
    // An existing Long is returned as it is; other Number types are narrowed through longValue, so
    // 2.7 becomes 2.
    return v == null ? null : v instanceof Long ? (Long) v : v.longValue();
  }

  @Nullable
  public static <T> Long longOrNull(T item, Function<? super T, ? extends Number> function) {
    return item == null || function == null ? null : longOrNull(function.apply(item));
  }

  public static long nonNegativeLong(Number n) {
    return Math.max(0, longOrZero(n));
  }

  public static <T> long nonNegativeLong(T item, Function<? super T, ? extends Number> function) {
    return Math.max(0, longOrZero(item, function));
  }

  public static double doubleOrZero(Number v) {
    return v == null ? 0 : v.doubleValue();
  }

  public static <T> double doubleOrZero(T item, Function<? super T, ? extends Number> function) {
    return item == null || function == null ? 0 : doubleOrZero(function.apply(item));
  }

  @Nullable
  public static Double doubleOrNull(Number v) {
    return v == null ? null : v instanceof Double ? (Double) v : v.doubleValue();
  }

  @Nullable
  public static <T> Double doubleOrNull(T item, Function<? super T, ? extends Number> function) {
    return item == null || function == null ? null : doubleOrNull(function.apply(item));
  }

  public static double nonNegativeDouble(Number n) {
    return Math.max(0.0, doubleOrZero(n));
  }

  public static <T> double nonNegativeDouble(T item, Function<? super T, ? extends Number> function) {
    return Math.max(0.0, doubleOrZero(item, function));
  }

  public static Double nonNegativeDoubleAddOrNull(Number a, Number b) {
    // Null and negative inputs both count as zero once either input is present: a = -2 and b =
    // null gives 0.0, while both null gives null.
    return a == null && b == null ? null : nonNegativeDouble(a) + nonNegativeDouble(b);
  }

  public static Long longAddOrNull(Number a, Number b) {
    // When exactly one input is null the other is returned alone, so null and 5 give 5; the sum of
    // two present values wraps around on long overflow rather than failing.
    return a == null && b == null ? null : a == null ? b.longValue() : b == null ? a.longValue() : a.longValue() + b.longValue();
  }

}
