/*
 * Captures an HTTP response as status code, status text, a success flag and a body parsed with
 * Jackson into the requested class. If parsing throws an IOException, the raw body text and the
 * exception are kept and the entity stays null. getEntityString and toString then show either that
 * raw text or the parsed entity written back to JSON.
 */
package com.almworks.structure.confluence.helper.util;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class RemoteResponse<R> {
  private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private final int myStatusCode;
  private final String myStatusText;
  private final boolean mySuccessful;
  private final R myEntity;
  private final String myEntityString;
  private final IOException myDeserializationException;

  /**
   * ResponseException from reading the body propagates to the caller; only parse failures are
   * caught.
   */
  public RemoteResponse(Response response, Class<R> clazz) throws ResponseException {
    myStatusCode = response.getStatusCode();
    myStatusText = response.getStatusText();
    mySuccessful = response.isSuccessful();
    R entity = null;
    String entityString = null;
    IOException deserializationException = null;
    try  {
      entity = OBJECT_MAPPER.getFactory().createParser(response.getResponseBodyAsStream()).readValueAs(clazz);
    } catch (IOException e) {
      // Only set on failure, so getEntityString can tell which representation to show.
      entityString = response.getResponseBodyAsString();
      deserializationException = e;
    }
    myEntity = entity;
    myEntityString = entityString;
    myDeserializationException = deserializationException;
  }

  public int getStatusCode() {
    return myStatusCode;
  }

  public String getStatusText() {
    return myStatusText;
  }

  public boolean isSuccessful() {
    return mySuccessful;
  }

  public R getEntity() {
    return myEntity;
  }

  public String getEntityString() {
    // After a successful parse this is null, and the entity is serialized instead, e.g. a parsed
    // object becomes its JSON text again.
    if (myEntityString != null) return myEntityString;
    try {
      return OBJECT_MAPPER.writeValueAsString(myEntity);
    } catch (IOException e) {
      return ("<cannot stringify: " + e.getMessage() + ">");
    }
  }


  public IOException getDeserializationException() {
    return myDeserializationException;
  }

  public String getStatusString() {
    return getStatusCode() + " " + getStatusText();
  }

  @Override
  public String toString() {
    // For example "404 Not Found <body>" with the parse error message appended when there was one.
    String s = getStatusString() + " " + getEntityString();
    String exMsg = myDeserializationException == null ? null : myDeserializationException.getMessage();
    return exMsg == null ? s : (s + " " + exMsg);
  }
}
