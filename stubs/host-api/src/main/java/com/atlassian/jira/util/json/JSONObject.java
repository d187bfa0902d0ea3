/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object: values by name, in the order they were put; null values are not kept. */
public class JSONObject {
  private final Map<String, Object> myMap = new LinkedHashMap<String, Object>();

  public JSONObject() {
  }

  public JSONObject(Map<?, ?> map) {
    if (map != null) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        if (e.getValue() != null)
          myMap.put(String.valueOf(e.getKey()), e.getValue());
      }
    }
  }

  /** Reads a JSON object from its text; nested objects and arrays are JSONObjects and JSONArrays. */
  public JSONObject(String source) throws JSONException {
    this(nested(parse(source)));
  }

  private static Map<Object, Object> nested(Map<?, ?> map) {
    Map<Object, Object> r = new LinkedHashMap<Object, Object>();
    for (Map.Entry<?, ?> e : map.entrySet())
      r.put(e.getKey(), nest(e.getValue()));
    return r;
  }

  private static Object nest(Object value) {
    if (value instanceof Map)
      return new JSONObject(nested((Map<?, ?>) value));
    if (value instanceof java.util.Collection) {
      java.util.List<Object> r = new java.util.ArrayList<Object>();
      for (Object o : (java.util.Collection<?>) value)
        r.add(nest(o));
      return new JSONArray(r);
    }
    return value;
  }

  private static Map<?, ?> parse(String source) throws JSONException {
    try {
      return new org.codehaus.jackson.map.ObjectMapper().readValue(source, LinkedHashMap.class);
    } catch (java.io.IOException e) {
      throw new JSONException("not a JSON object: " + e.getMessage());
    }
  }

  public int length() {
    return myMap.size();
  }

  public boolean has(String key) {
    return myMap.containsKey(key);
  }

  public boolean isNull(String key) {
    return myMap.get(key) == null;
  }

  public Iterator<String> keys() {
    return myMap.keySet().iterator();
  }

  public Object opt(String key) {
    return key == null ? null : myMap.get(key);
  }

  /** The value of the key if it is a JSON object, else null. */
  public JSONObject optJSONObject(String key) {
    Object value = opt(key);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  /** The value of the key if it is a JSON array, else null. */
  public JSONArray optJSONArray(String key) {
    Object value = opt(key);
    return value instanceof JSONArray ? (JSONArray) value : null;
  }

  public Object get(String key) throws JSONException {
    Object value = opt(key);
    if (value == null)
      throw new JSONException("JSONObject[" + quote(key) + "] not found.");
    return value;
  }

  public JSONObject getJSONObject(String key) throws JSONException {
    Object value = get(key);
    if (value instanceof Map) {
      // a parsed object is kept as the JSONObject handed out, so that its changes stay in this one
      value = new JSONObject((Map<?, ?>) value);
      myMap.put(key, value);
    }
    if (value instanceof JSONObject)
      return (JSONObject) value;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
  }

  public JSONArray getJSONArray(String key) throws JSONException {
    Object value = get(key);
    if (value instanceof java.util.Collection) {
      value = new JSONArray((java.util.Collection<?>) value);
      myMap.put(key, value);
    }
    if (value instanceof JSONArray)
      return (JSONArray) value;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
  }

  public boolean getBoolean(String key) throws JSONException {
    Object value = get(key);
    if (Boolean.FALSE.equals(value) || "false".equalsIgnoreCase(String.valueOf(value)))
      return false;
    if (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)))
      return true;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
  }

  public boolean optBoolean(String key) {
    Object value = opt(key);
    return Boolean.TRUE.equals(value) || value instanceof String && "true".equalsIgnoreCase((String) value);
  }

  public String optString(String key, String defaultValue) {
    Object value = opt(key);
    return value == null ? defaultValue : value.toString();
  }

  public long optLong(String key, long defaultValue) {
    Number n = number(opt(key));
    return n == null ? defaultValue : n.longValue();
  }

  public int optInt(String key, int defaultValue) {
    Number n = number(opt(key));
    return n == null ? defaultValue : n.intValue();
  }

  static Number number(Object value) {
    if (value instanceof Number)
      return (Number) value;
    if (value instanceof String) {
      try {
        return Double.valueOf((String) value);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : myMap.entrySet()) {
      if (sb.length() > 1) sb.append(',');
      sb.append(quote(e.getKey())).append(':');
      write(e.getValue(), sb);
    }
    return sb.append('}').toString();
  }

  static void write(Object value, StringBuilder sb) {
    if (value == null) {
      sb.append("null");
    } else if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
      sb.append(value);
    } else if (value instanceof Map) {
      sb.append(new JSONObject((Map<?, ?>) value));
    } else if (value instanceof java.util.Collection) {
      sb.append(new JSONArray((java.util.Collection<?>) value));
    } else {
      sb.append(quote(value.toString()));
    }
  }

  /**
   * A null string throws NullPointerException in this stub, while org.json's quote gives an empty
   * quoted string.
   */
  public static String quote(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '"': sb.append("\\\""); break;
      case '\\': sb.append("\\\\"); break;
      case '\n': sb.append("\\n"); break;
      case '\r': sb.append("\\r"); break;
      case '\t': sb.append("\\t"); break;
      default:
        if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
        else sb.append(c);
      }
    }
    return sb.append('"').toString();
  }
    /**
     * A missing key throws the unchecked IllegalArgumentException here, unlike org.json, whose
     * getString throws JSONException.
     */
    public String getString(String key) { Object v = myMap.get(key); if (v == null) throw new IllegalArgumentException("JSONObject[" + key + "] not found"); return String.valueOf(v); }
    /**
     * A null value is kept under the key in this stub, while org.json's put removes the key and
     * throws on a null key.
     */
    public JSONObject put(String key, Object value) throws JSONException { myMap.put(key, value); return this; }

    /** Adds the value to the array under the key (a new array if there is none). */
    public JSONObject append(String key, Object value) throws JSONException {
      Object current = opt(key);
      if (current == null) {
        myMap.put(key, new JSONArray(java.util.Collections.singletonList(value)));
      } else if (current instanceof JSONArray) {
        ((JSONArray) current).add(value);
      } else {
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
      }
      return this;
    }
}
