package com.almworks.jira.structure.api.util;

/**
 * Builds strings like "name{a=1,b=x}" from a begin, a chain of append calls and an end.
 */
public class ToString {
  public static final String BEGIN = "{";
  public static final String EQ = "=";
  public static final String SEP = ",";
  public static final String END = "}";

  /**
   * Every append leaves a trailing ",", so a chain started here must finish with end() to drop the
   * last separator and add the closing brace.
   */
  public static StringBuilder begin(String objName) {
    return new StringBuilder().append(objName).append(BEGIN);
  }

  public static StringBuilder append(StringBuilder toString, String name, int value) {
    return toString.append(name).append(EQ).append(value).append(SEP);
  }

  public static StringBuilder append(StringBuilder toString, String name, long value) {
    return toString.append(name).append(EQ).append(value).append(SEP);
  }

  public static StringBuilder append(StringBuilder toString, String name, boolean value) {
    return toString.append(name).append(EQ).append(value).append(SEP);
  }

  /**
   * StringBuilder.append(Object) writes "null" for a null value, so a missing field shows as
   * "name=null".
   */
  public static StringBuilder append(StringBuilder toString, String name, Object value) {
    return toString.append(name).append(EQ).append(value).append(SEP);
  }

  /**
   * Each append leaves a trailing comma; end drops one if present, so begin("o") with a=1 gives
   * "o{a=1}" and an empty body gives "o{}".
   */
  public static String end(StringBuilder toString) {
    final int length = toString.length();
    final int sepLength = SEP.length();
    // Length must exceed the separator length so a bare "," builder is left untouched.
    if (length > sepLength && toString.subSequence(length - sepLength, length).equals(SEP)) {
      toString.setLength(length - sepLength);
    }
    toString.append(END);
    return toString.toString();
  }
}
