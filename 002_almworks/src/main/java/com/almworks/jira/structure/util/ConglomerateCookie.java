/*
 * Packs a list of strings into one cookie value and unpacks it again. Encoding drops null and
 * empty entries and escapes the separator and escape characters with a backslash. It then passes
 * each entry through Util.encodeURL, turns plus signs into %20, and joins the entries with the
 * separator. Decoding passes the whole value through Util.decodeURL, then splits on unescaped
 * separators and drops empty pieces. replaceValue treats entries of the form key=value as
 * settings, validateValues removes entries that a verifier rejects, and both change the list in
 * place before toResponse writes it out.
 */
package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A combination of multiple values, stored in one cookie.
 * Values are escaped and separated by '|'.
 */
public class ConglomerateCookie {
  private static final Logger logger = LoggerFactory.getLogger(ConglomerateCookie.class);

  public static final char SEPARATOR = '|';
  public static final char ESCAPE = '\\';
  private static final int COOKIE_AGE = Integer.MAX_VALUE;

  private final String myName;
  private final List<String> myValues;

  public ConglomerateCookie(String name, List<String> values, boolean reuseList) {
    myName = name;
    // With reuseList set, the given list is kept and later changed by setValues, replaceValue and
    // validateValues. Otherwise a copy is made, and a null list gives a fresh empty one.
    myValues = values == null ? new ArrayList<String>() : reuseList ? values : new ArrayList<String>(values);
  }

  public String getName() {
    return myName;
  }

  public List<String> getValues() {
    return Collections.unmodifiableList(myValues);
  }

  public List<String> copyValues() {
    return new ArrayList<String>(myValues);
  }

  public void setValues(List<String> values) {
    myValues.clear();
    if (values != null)
      myValues.addAll(values);
  }

  @NotNull
  public static ConglomerateCookie fromRequest(String name, HttpServletRequest request) {
    return fromValue(name, Util.getCookieValue(request, name));
  }

  @NotNull
  public static ConglomerateCookie fromValue(String name, String value) {
    return new ConglomerateCookie(name, decodeValues(value), true);
  }

  public static List<String> decodeValues(String value) {
    if (value != null)
      value = Util.decodeURL(value);
    ArrayList<String> values = new ArrayList<String>();
    if (value != null) {
      int length = value.length();
      boolean escape = false;
      StringBuilder b = new StringBuilder();
      for (int k=0; k<length; k++) {
        char c = value.charAt(k);
        if (escape) {
          b.append(c);
          escape = false;
        } else if (c == ESCAPE) {
          escape = true;
        } else if (c == SEPARATOR) {
          // Empty pieces are dropped, so a||b, or a value with a leading or trailing separator,
          // yields only the non-empty entries.
          if (b.length() > 0)
            values.add(b.toString());
          b.setLength(0);
        } else {
          b.append(c);
        }
      }
      // An escape character at the very end is discarded, since nothing follows it to append.
      if (b.length() > 0)
        values.add(b.toString());
    }
    return values;
  }

  public ConglomerateCookie replaceValue(String key, String value) {
    boolean replaced = false;
    String prefix = key + '=';
    String replacement = prefix + Util.nn(value);
    for (ListIterator<String> ii = myValues.listIterator(); ii.hasNext();) {
      String v = ii.next();
      // Only the first matching entry keeps its place and takes the new value; later duplicates
      // are removed, and if nothing matches the entry is appended. Example: [a=1, b=2, a=3] with
      // key a and value 9 becomes [a=9, b=2].
      if (v.startsWith(prefix)) {
        if (!replaced) {
          ii.set(replacement);
          replaced = true;
        } else
          ii.remove();
      }
    }
    if (!replaced)
      myValues.add(replacement);
    return this;
  }

  public void toResponse(HttpServletResponse response, HttpServletRequest request) {
    String cookieValue = getCookieValue();
    Cookie cookie = Util.createCookie(myName, cookieValue, request);
    cookie.setMaxAge(COOKIE_AGE);
    response.addCookie(cookie);
  }

  public String getCookieValue() {
    return encodeValues(myValues);
  }

  public static String encodeValues(List<String> values) {
    StringBuilder r = new StringBuilder();
    StringBuilder v = new StringBuilder();
    if (values != null) {
      for (String value : values) {
        if (value != null && value.length() != 0) {
          if (r.length() > 0)
            r.append(SEPARATOR);
          v.setLength(0);
          int length = value.length();
          for (int k=0; k<length; k++) {
            char c = value.charAt(k);
            // Example: the entry a|b becomes a\|b before encoding, and decodeValues turns it back
            // into a|b.
            if (c == SEPARATOR || c == ESCAPE)
              v.append(ESCAPE);
            v.append(c);
          }
          r.append(encodeUriComponent(v.toString()));
        }
      }
    }
    return r.toString();
  }

  private static String encodeUriComponent(String s) {
    return Util.encodeURL(s).replaceAll("\\+", "%20");
  }

  public void validateValues(La<String, Boolean> verifier) {
    for (Iterator<String> ii = myValues.iterator(); ii.hasNext();) {
      String value = ii.next();
      // Rejected entries are removed through the iterator, which avoids a
      // ConcurrentModificationException during the loop.
      if (!verifier.accepts(value)) {
        ii.remove();
      }
    }
  }

  public boolean isEmpty() {
    return myValues.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ConglomerateCookie that = (ConglomerateCookie) o;

    if (myName != null ? !myName.equals(that.myName) : that.myName != null) return false;
    if (myValues != null ? !myValues.equals(that.myValues) : that.myValues != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myName != null ? myName.hashCode() : 0;
    result = 31 * result + (myValues != null ? myValues.hashCode() : 0);
    return result;
  }
}
