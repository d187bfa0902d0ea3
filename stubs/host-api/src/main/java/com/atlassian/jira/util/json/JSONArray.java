/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A JSON array of values. */
public class JSONArray {
  private final List<Object> myList;

  public JSONArray(Collection<?> collection) {
    myList = collection == null ? new ArrayList<Object>() : new ArrayList<Object>(collection);
  }

  /** Reads a JSON array from its text. */
  public JSONArray(String source) throws JSONException {
    // Nested objects and arrays stay as parsed maps and lists here, unlike org.json, whose arrays
    // hold JSONObjects and JSONArrays.
    this(parse(source));
  }

  private static List<?> parse(String source) throws JSONException {
    try {
      return new org.codehaus.jackson.map.ObjectMapper().readValue(source, ArrayList.class);
    } catch (java.io.IOException e) {
      throw new JSONException("not a JSON array: " + e.getMessage());
    }
  }

  void add(Object value) {
    myList.add(value);
  }

  public int length() {
    return myList.size();
  }

  public Object opt(int index) {
    return index < 0 || index >= myList.size() ? null : myList.get(index);
  }

  public Object get(int index) throws JSONException {
    Object value = opt(index);
    if (value == null)
      throw new JSONException("JSONArray[" + index + "] not found.");
    return value;
  }

  /** The element at the index, which must be a JSON object. */
  public JSONObject getJSONObject(int index) throws JSONException {
    Object v = get(index);
    if (v instanceof JSONObject) return (JSONObject) v;
    if (v instanceof java.util.Map) {
      // kept as the JSONObject handed out, so that its changes stay in this array
      JSONObject o = new JSONObject((java.util.Map<?, ?>) v);
      myList.set(index, o);
      return o;
    }
    throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
  }

  public String optString(int index, String defaultValue) {
    Object value = opt(index);
    return value == null ? defaultValue : value.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < myList.size(); i++) {
      if (i > 0) sb.append(',');
      JSONObject.write(myList.get(i), sb);
    }
    return sb.append(']').toString();
  }
}
