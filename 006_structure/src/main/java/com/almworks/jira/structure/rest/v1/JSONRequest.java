/*
 * Reads a whole request body into a string and parses it as a JSON object, keeping either the
 * object or a ready 400 response instead of throwing. After parse, exactly one of getObject and
 * getError is non-null, so callers check the error first.
 */
package com.almworks.jira.structure.rest.v1;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.Reader;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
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
    String input = null;
    try {
      input = IOUtils.toString(jsonContent);
      object = new JSONObject(input);
    } catch (JSONException e) {
      // The read succeeded here, so input holds the raw text that failed to parse and the log
      // shows it.
      logger.error("cannot parse [" + input + "]", e);
      // The parser message is cut to 100 characters, ending in an ellipsis when longer.
      error = AbstractStructurePluginResource.badRequest(new String[] {"Error parsing JSON object parameter: " +
        StringUtils.abbreviate(e.getMessage(), 100)});
    } catch (IOException e) {
      // The read failed, so input stays null and getInput returns null.
      logger.error("cannot get input string");
      error = AbstractStructurePluginResource.badRequest(new String[] {"IO error during parsing JSON object parameter"});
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
