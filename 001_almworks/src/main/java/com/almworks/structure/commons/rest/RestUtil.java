package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.StructureUtil;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short debug forms of REST requests and responses for the plug-in's log.
 */
public class RestUtil {
  private static final Logger logger = LoggerFactory.getLogger(RestUtil.class);

  /**
   * The request path with its query string, as the client sent it.
   */
  public static String getUriWithQueryParameters(UriInfo uriInfo) {
    // The raw query keeps its percent-encoding as sent; an empty query adds no "?".
    String query = uriInfo.getRequestUri().getRawQuery();
    return query == null || query.isEmpty() ? uriInfo.getPath() : uriInfo.getPath() + "?" + query;
  }

  /**
   * Issue input data as the host's action parameters: every value becomes a string array; Object[] and
   * Collection count as arrays. A null, nested collection, array or map inside them raises INVALID_PARAMETER.
   */
  public static Map<String, String[]> getInputDataMap(Map<String, ?> json) throws StructureException {
    Map<String, String[]> r = new HashMap<>();
    for (Map.Entry<String, ?> e : json.entrySet()) {
      Object v = e.getValue();
      String[] valueList;
      if (v == null) {
        // A null value becomes an empty array, not an array holding "null".
        valueList = new String[0];
      } else if (v instanceof Object[] || v instanceof Collection) {
        // A collection is copied in its iteration order.
        Object[] c = v instanceof Object[] ? (Object[]) v : ((Collection<?>) v).toArray();
        valueList = new String[c.length];
        int i = 0;
        for (Object o : c) {
          if (o == null || o instanceof Collection || o instanceof Object[] || o instanceof Map) {
            throw StructureErrors.INVALID_PARAMETER.withMessage("Value array cannot contain null, array or object");
          }
          valueList[i++] = String.valueOf(o);
        }
      } else {
        if (v instanceof Map) {
          throw StructureErrors.INVALID_PARAMETER.withMessage("Value cannot be object");
        }
        // A scalar becomes a one-element array, e.g. 5 becomes {"5"} and true becomes {"true"}.
        valueList = new String[] {String.valueOf(v)};
      }
      // HashMap does not keep the JSON key order.
      r.put(e.getKey(), valueList);
    }
    return r;
  }

  public static String toString(Response r) {
    // A null response prints as an empty string.
    return r == null ? "" : responseToString(r.getStatus(), r.getEntity());
  }

  /**
   * "HTTP status" followed by the entity, abbreviated; a response with no entity prints as just
   * "HTTP 404".
   */
  public static String responseToString(int status, Object entity) {
    String message;
    if (entity == null) {
      message = "";
    } else if (entity instanceof String) {
      // The leading space is counted when abbreviating, e.g. status 404 with entity "Not found"
      // gives "HTTP 404 Not found".
      message = " " + entity;
    } else {
      message = " " + StructureUtil.toDebugJson(entity);
    }
    return "HTTP " + status + debugAbbreviate(message);
  }

  public static String debugAbbreviate(String s) {
    if (s == null) {
      return "";
    }
    // Unless trace logging is on, text longer than 80 characters is cut to 77 plus "...".
    if (!logger.isTraceEnabled() && s.length() > 80) {
      s = s.substring(0, 77) + "...";
    }
    return s;
  }
}
