/*
 * Converts request data into a map from each key to an array of string values, with JSON null
 * becoming an empty array, an array becoming one string per element and a scalar becoming a
 * one-element array. Nested objects, and arrays or objects inside arrays, are rejected as bad
 * input. It also renders a JSAX-RS response as a short debug string, with text shortened unless
 * trace logging is on.
 */
package com.almworks.jira.structure.api2g.rest;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtil {
  private static final Logger logger = LoggerFactory.getLogger(RestUtil.class);

  /**
   * Example: {"a":[1,"x"],"b":true,"c":null} gives a=["1","x"], b=["true"], c=[]. Every problem,
   * including a JSONException from the library, ends as a BAD_REQUEST ErrorResponseException.
   */
  public static Map<String, String[]> getInputDataMap(JSONObject object) throws ErrorResponseException {
    try {
      HashMap<String, String[]> r = new HashMap<>();
      Iterator<String> ii = object.keys();
      while (ii.hasNext()) {
        String key = ii.next();
        // JSON null is mapped to Java null here so that the branch below turns it into an empty
        // array rather than the string form of the null marker.
        Object v = object.isNull(key) ? null : object.get(key);
        String[] valueList;
        if (v == null) {
          valueList = new String[0];
        } else if (v instanceof JSONArray) {
          JSONArray array = (JSONArray) v;
          valueList = new String[array.length()];
          for (int i = 0; i < array.length(); i++) {
            Object e = array.get(i);
            if (e == null || e instanceof JSONArray || e instanceof JSONObject)
              throw new ErrorResponseException(Response.Status.BAD_REQUEST, "value array cannot contain null, array or object");
            valueList[i] = String.valueOf(e);
          }
        } else {
          if (v instanceof JSONObject)
            throw new ErrorResponseException(Response.Status.BAD_REQUEST, "value cannot be object or null");
          valueList = new String[] {String.valueOf(v)};
        }
        r.put(key, valueList);
      }
      return r;
    } catch (JSONException e) {
      logger.warn("bad JSON request with issue data", e);
      throw new ErrorResponseException(Response.Status.BAD_REQUEST, e.toString());
    }
  }

  /**
   * Works like the JSONObject variant but on already parsed Java values, accepting both Object[]
   * and Collection as lists. Failures are reported as a StructureException with INVALID_PARAMETER
   * rather than an HTTP response.
   */
  public static Map<String, String[]> getInputDataMap(Map<String, ?> json) throws StructureException {
    Map<String, String[]> r = new HashMap<>();
    for (Map.Entry<String, ?> e : json.entrySet()) {
      Object v = e.getValue();
      String[] valueList;
      if (v == null) {
        valueList = new String[0];
      } else if (v instanceof Object[]) {
        Object[] c = (Object[]) v;
        valueList = new String[c.length];
        int i = 0;
        for (Object o : c) {
          // Only flat lists are allowed, so a nested list, array or map fails the whole call.
          if (o == null || o instanceof Collection || o instanceof Object[] || o instanceof Map) {
            throw StructureError.INVALID_PARAMETER
              .withMessage("Value array cannot contain null, array or object");
          }
          valueList[i++] = String.valueOf(o);
        }
      } else if (v instanceof Collection) {
        Collection c = (Collection) v;
        valueList = new String[c.size()];
        int i = 0;
        for (Object o : c) {
          if (o == null || o instanceof Collection || o instanceof Object[] || o instanceof Map) {
            throw StructureError.INVALID_PARAMETER
              .withMessage("Value array cannot contain null, array or object");
          }
          valueList[i++] = String.valueOf(o);
        }
      } else {
        if (v instanceof Map) {
          throw StructureError.INVALID_PARAMETER.withMessage("Value cannot be object");
        }
        valueList = new String[] {String.valueOf(v)};
      }
      r.put(e.getKey(), valueList);
    }
    return r;
  }

  /**
   * Example: status 404 with the String entity "not found" gives "HTTP 404 not found". A null
   * response gives "" and a null entity gives just "HTTP 404".
   */
  public static String toString(Response r) {
    if (r == null) {
      return "";
    }
    Object entity = r.getEntity();
    String message;
    if (entity == null) {
      message = "";
    } else if (entity instanceof String) {
      message = " " + entity;
    } else {
      message = " " + StructureUtil.toDebugJson(entity);
    }
    return "HTTP " + r.getStatus() + debugAbbreviate(message);
  }

  public static String debugAbbreviate(String s) {
    if (s == null) {
      return "";
    }
    // Outside trace logging, anything longer than 80 characters is cut to its first 77 plus "...",
    // so the result is exactly 80 characters long.
    if (!logger.isTraceEnabled() && s.length() > 80) {
      s = s.substring(0, 77) + "...";
    }
    return s;
  }

  /**
   * A key that is present but holds a non-boolean value throws JSONException from getBoolean. The
   * noResult default is used only when the key is absent.
   */
  @Nullable
  public static Boolean getBoolean(JSONObject obj, String key, @Nullable Boolean noResult) throws JSONException {
    return obj.has(key) ? obj.getBoolean(key) : noResult;
  }
}
