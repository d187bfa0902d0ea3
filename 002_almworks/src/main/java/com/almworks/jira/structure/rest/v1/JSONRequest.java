/*
 * Reads a request body into a string and parses it as a JSON object, keeping either the object or
 * a prepared bad-request Response instead of throwing. On a normal return exactly one of object
 * and error is non-null, so callers test getObject for null and then use getError. The raw text is
 * kept too; it is null when reading the stream failed.
 */
package com.almworks.jira.structure.rest.v1;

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
    String input = null;
    try {
      // A JSONException can only come from the parsing step, so when it is caught the input string
      // has already been read.
      input = IOUtils.toString(jsonContent);
      object = new JSONObject(input);
    } catch (JSONException e) {
      logger.error("cannot parse [" + input + "]", e);
      // The parser's message is abbreviated to at most 100 characters in the response.
      error = AbstractStructurePluginResource.badRequest("Error parsing JSON object parameter: " + StringUtils
        .abbreviate(e.getMessage(), 100));
    } catch (IOException e) {
      // Reading failed, so no input text is available to log or keep.
      logger.error("cannot get input string");
      error = AbstractStructurePluginResource.badRequest("IO error during parsing JSON object parameter");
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
