/*
 * Static helpers for the REST resources. getInputDataMap flattens a JSON object into a map from
 * each key to an array of strings, and rejects nested objects and nested arrays with a BAD_REQUEST
 * error. toString and debugAbbreviate render a Response as one short debug line, and getBoolean
 * reads an optional boolean with a fallback.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestUtil {
  private static final Logger logger = LoggerFactory.getLogger(RestUtil.class);

  public static Map<String, String[]> getInputDataMap(JSONObject object) throws ErrorResponseException {
    try {
      HashMap<String, String[]> r = new HashMap<>();
      Iterator<String> ii = object.keys();
      while (ii.hasNext()) {
        String key = ii.next();
        // A JSON null is caught with isNull before the type checks, so it becomes an empty array;
        // for example {"a": null} gives a -> [].
        Object v = object.isNull(key) ? null : object.get(key);
        String[] valueList;
        if (v == null) {
          valueList = new String[0];
        } else if (v instanceof JSONArray) {
          JSONArray array = ((JSONArray) v);
          valueList = new String[array.length()];
          for (int i = 0; i < array.length(); i++) {
            Object e = array.get(i);
            // Array elements must be scalars, so ["x", 5, true] becomes {"x", "5", "true"}, while
            // [1, [2]] fails the whole request.
            if (e == null || e instanceof JSONArray || e instanceof JSONObject)
              throw new ErrorResponseException(Response.Status.BAD_REQUEST, "value array cannot contain null, array or object");
            valueList[i] = String.valueOf(e);
          }
        } else if (v instanceof JSONObject) {
          throw new ErrorResponseException(Response.Status.BAD_REQUEST, "value cannot be object or null");
        } else {
          // Any other scalar becomes a one-element array, so {"n": 3} yields n -> ["3"].
          valueList = new String[] { String.valueOf(v) };
        }
        r.put(key, valueList);
      }
      return r;
    } catch (JSONException e) {
      logger.warn("bad JSON request with issue data", e);
      throw new ErrorResponseException(Response.Status.BAD_REQUEST, e.toString());
    }
  }

  public static String toString(Response r) {
    if (r == null)
      return "";
    Object entity = r.getEntity();
    String message;
    if (entity == null) {
      message = "";
    } else if (entity instanceof String) {
      // The leading space separates the body from the status, giving for example "HTTP 400 bad
      // input".
      message = " " + entity;
    } else {
      message = " " + Util.toDebugJson(entity);
    }
    return "HTTP " + r.getStatus() + debugAbbreviate(message);
  }

  public static String debugAbbreviate(String s) {
    if (s == null)
      return "";
    // Unless TRACE is enabled, strings longer than 80 characters are cut to 77 plus "...", which
    // is exactly 80 characters.
    if (!logger.isTraceEnabled() && s.length() > 80)
      s = s.substring(0, 77) + "...";
    return s;
  }

  @Nullable
  public static Boolean getBoolean(JSONObject obj, String key, @Nullable Boolean noResult) throws JSONException {
    // A missing key returns noResult; a present key is read with getBoolean, and its JSONException
    // propagates to the caller.
    return obj.has(key) ? obj.getBoolean(key) : noResult;
  }
}
