package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.util.StructureUtil;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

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
    String query = uriInfo.getRequestUri().getRawQuery();
    return query == null || query.isEmpty() ? uriInfo.getPath() : uriInfo.getPath() + "?" + query;
  }

  public static String toString(Response r) {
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
