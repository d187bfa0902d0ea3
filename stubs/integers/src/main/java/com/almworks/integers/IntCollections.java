// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

import java.util.Arrays;

public class IntCollections {
  public static int compare(int a, int b) {
    return Integer.compare(a, b);
  }

  /** Appends the values as "(1, 2, 3)" to the builder (a new one when null), "null" for null values. */
  public static StringBuilder append(StringBuilder sb, IntIterable values) {
    if (sb == null) sb = new StringBuilder();
    if (values == null) return sb.append("null");
    sb.append('(');
    String sep = "";
    for (IntIterator it : values) {
      sb.append(sep).append(it.value());
      sep = ", ";
    }
    return sb.append(')');
  }

  /** The values as "(1, 2, 3)", with at most 100 of them written. */
  public static String toBoundedString(IntIterable values) {
    return toBoundedString(values, 100);
  }

  /** The values as "(1, 2, 3)", with at most limit of them written and "..." for the rest. */
  public static String toBoundedString(IntIterable values, int limit) {
    if (values == null) return "null";
    StringBuilder sb = new StringBuilder("(");
    int n = 0;
    for (IntIterator it : values) {
      if (n == limit) {
        sb.append(", ...");
        break;
      }
      sb.append(n++ > 0 ? ", " : "").append(it.value());
    }
    return sb.append(')').toString();
  }

  /** The array itself if it holds capacity values, else a longer copy. */
  public static int[] ensureCapacity(int[] array, int capacity) {
    if (array != null && array.length >= capacity) return array;
    return array == null ? new int[capacity] : Arrays.copyOf(array, Math.max(capacity, array.length * 2));
  }

  /** A list of count copies of the value. */
  public static IntList repeat(int value, int count) {
    return IntProgression.arithmetic(value, count, 0);
  }

  /** The size of a sized iterable, else the given default. */
  public static int sizeOfIterable(IntIterable iterable, int defaultSize) {
    return iterable instanceof IntSizedIterable ? ((IntSizedIterable) iterable).size() : defaultSize;
  }

  /** The values in a new array made for the expected size. */
  public static IntArray collectIterable(int expectedSize, IntIterable values) {
    IntArray r = new IntArray(Math.max(expectedSize, 0));
    r.addAll(values);
    return r;
  }
}
