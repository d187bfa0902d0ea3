/*
 * Reads a whole request body into a string and parses it as one JSON object, keeping the raw text,
 * the object and a bad-request response. On any instance parse returns, exactly one of object and
 * error is set.
 */
package com.almworks.jira.structure.rest;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.Reader;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JSONRequest {
  private static final Logger logger = LoggerFactory.getLogger(JSONRequest.class);

  private final String myInput;
  private final JSONObject myObject;
  private final Response myError;

  private JSONRequest(String input, JSONObject object, Response error) {
    myInput = input;
    myObject = object;
    myError = error;
  }

  public static JSONRequest parse(Reader jsonContent) {
    JSONObject object = null;
    Response error = null;
    // Stays null if reading fails, so getInput returns null after an I/O error.
    String input = null;
    try {
      input = IOUtils.toString(jsonContent);
      object = new JSONObject(input);
    } catch (JSONException e) {
      logger.error("cannot parse [" + input + "]", e);
      // The parser message is cut to at most 100 characters before it goes into the response.
      error = AbstractResource.badRequest("Error parsing JSON object parameter: " + StringUtils.abbreviate(e.getMessage(), 100));
    } catch (IOException e) {
      logger.error("cannot get input string");
      error = AbstractResource.badRequest("IO error during parsing JSON object parameter");
    }
    return new JSONRequest(input, object, error);
  }

  public String getInput() {
    return myInput;
  }

  public JSONObject getObject() {
    return myObject;
  }

  public Response getError() {
    return myError;
  }
}
