/*
 * Combines values into a running hash by multiplying by 31 and adding each value's hash. Longs are
 * folded as high bits XOR low bits, booleans map to 1 or 0, and null maps to 0. For example,
 * append(1, 5) gives 36.
 */
package com.almworks.jira.structure.util;

public class HashCode {
  private static final int FACTOR = 31;
  public static int append(int hashCode, int value) {
    return FACTOR * hashCode + value;
  }
  public static int append(int hashCode, long value) {
    return FACTOR * hashCode + (int) (value ^ (value >>> 32));
  }
  public static int append(int hashCode, boolean value) {
    return FACTOR * hashCode + (value ? 1 : 0);
  }
  public static int append(int hashcode, Object value) {
    return FACTOR * hashcode + (value != null ? value.hashCode() : 0);
  }
}
