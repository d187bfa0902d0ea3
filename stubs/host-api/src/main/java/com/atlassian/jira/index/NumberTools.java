/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.index;

/**
 * Longs written as fixed-length strings that sort like the numbers: a sign character ('-' for negative, '0' otherwise)
 * and 13 digits base 36 (negative values shifted by 2^63 so they sort below the positive ones).
 */
public class NumberTools {
  private static final int RADIX = 36;
  private static final char NEGATIVE_PREFIX = '-';
  private static final char POSITIVE_PREFIX = '0';
  private static final int STR_SIZE = 14;
  private static final String MIN_STRING_VALUE = NEGATIVE_PREFIX + "0000000000000";

  public static long stringToLong(String str) {
    if (str == null)
      throw new NullPointerException("string cannot be null");
    if (str.length() != STR_SIZE)
      throw new NumberFormatException("string is the wrong size");
    if (str.equals(MIN_STRING_VALUE))
      return Long.MIN_VALUE;
    char prefix = str.charAt(0);
    long l = Long.parseLong(str.substring(1), RADIX);
    if (prefix == POSITIVE_PREFIX)
      return l;
    if (prefix == NEGATIVE_PREFIX)
      return l - Long.MAX_VALUE - 1;
    throw new NumberFormatException("string does not begin with the correct prefix");
  }
}
