/*
 * Turns a Java string into a quoted JavaScript literal in stages: the public overloads check the
 * quote character, optionally collapse property-file apostrophe escapes, then encode() wraps the
 * text in the quotes while escape() rewrites each char, and finally any "</script" sequence is
 * rewritten. The result, or the IOException the Writer API declares, is returned inside an
 * EncodedString, so callers check hasError() rather than catching.
 */
package com.almworks.structure.commons.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Pattern;

/**
 * Encodes strings as JavaScript string literals, escaping quotes, control and non-ASCII characters
 * as well as closing script tags.
 */
public class JavascriptEncoder {

  private static final Pattern SCRIPT_END = Pattern.compile("</script", Pattern.CASE_INSENSITIVE);
  private static final String SCRIPT_END_SAFE = "\\u003c/script";
  /**
   * Matches a doubled apostrophe or a backslash-apostrophe, so both property-style forms become
   * one plain apostrophe before encoding.
   */
  private static final Pattern PROPERTY_APOS = Pattern.compile("(''|\\\\')");

  public static EncodedString encodeString(String literal) {
    return encodeString(literal, '\'', false);
  }

  public static EncodedString encodeString(String literal, char enclosingChar) {
    return encodeString(literal, enclosingChar, false);
  }

  /**
   * The overloads default to single quotes and no property preprocessing; only ' and " are
   * accepted, and anything else throws before encoding starts.
   */
  public static EncodedString encodeString(String literal, char enclosingChar, boolean preprocessPropertyValue) {
    if (enclosingChar != '\'' && enclosingChar != '"') {
      throw new IllegalArgumentException("character " + enclosingChar + " is not a valid literal enclosure");
    }
    try {
      if (preprocessPropertyValue) {
        literal = PROPERTY_APOS.matcher(literal).replaceAll("'");
      }
      String r = encode(literal, enclosingChar);
      // This runs after escaping, and the match ignores case, so "</SCRIPT" also becomes the
      // lowercase escaped form.
      r = SCRIPT_END.matcher(r).replaceAll(SCRIPT_END_SAFE);
      return new EncodedString(r);
    } catch (IOException e) {
      return new EncodedString(e);
    }
  }

  private static String encode(String literal, char enclosingChar) throws IOException {
    // Pre-sizes the buffer with about 10% room for escapes plus the two quotes and slack, e.g. 100
    // chars give 114.
    StringWriter writer = new StringWriter(((int) (literal.length() * 1.1)) + 4);
    writer.append(Character.toString(enclosingChar));
    escape(writer, literal, enclosingChar);
    writer.append(Character.toString(enclosingChar));
    return writer.toString();
  }

  private static void escape(Writer out, String str, char enclosingChar) throws IOException {
    int len = str.length();
    for (int i = 0; i < len; i++) {
      escape(out, str.charAt(i), enclosingChar);
    }
  }

  private static void escape(Writer out, char c, char enclosingChar) throws IOException {
    // A quote is escaped only when it matches the enclosing char, so a double quote inside a
    // single-quoted literal is written unchanged.
    if (c == '"' && c == enclosingChar)
      out.write("\\\"");

    else if (c == '\'' && c == enclosingChar)
      out.write("\\'");

    else if(c == '\\')
      out.write("\\\\");

    else if (c == '\n')
      out.write("\\n");

    else if (c == '\r')
      out.write("\\r");

    else if (c == '\u2028')
      out.write("\\u2028");

    else if (c == '\u2029')
      out.write("\\u2029");

    else if (!isPrintableAscii(c)) {
      String hex = Integer.toHexString(c);
      out.write("\\u");
      for (int pad = 4; pad > hex.length(); pad--) {
        out.write('0');
      }
      out.write(hex);
    }
    else out.write(c);
  }

  public static boolean isPrintableAscii(char c) {
    return 0x20 <= c && c <= 0x7e;
  }

  public static class EncodedString {

    private final String myEncoded;
    private final Exception myException;

    private EncodedString(String encoded) {
      myEncoded = encoded;
      myException = null;
    }

    /**
     * On failure the encoded text is empty, so toString() returns "" and getError() holds the
     * cause.
     */
    private EncodedString(Exception exception) {
      myEncoded = "";
      myException = exception;
    }

    @Override
    public String toString() {
      return myEncoded;
    }

    public boolean hasError() {
      return myException != null;
    }

    public Exception getError() {
      return myException;
    }
  }
}
