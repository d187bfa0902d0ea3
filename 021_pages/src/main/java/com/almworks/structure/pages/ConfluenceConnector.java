package com.almworks.structure.pages;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Requests to Confluence over the application link.
 */
public class ConfluenceConnector {
  /**
   * Reads the body as UTF-8, whatever the platform's default charset; an empty body gives "".
   */
  public static String getResponseBodyAsString(Response response) throws ResponseException {
    try (InputStream stream = response.getResponseBodyAsStream()) {
      return stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ResponseException(e);
    }
  }
}
