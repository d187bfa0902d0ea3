package com.almworks.structure.pages.error;

import com.almworks.jira.structure.api.util.MapObject;

import org.jetbrains.annotations.Nullable;

/**
 * Confluence answered with an HTTP status of 300 or more; the entity is the parsed JSON body, if it was JSON.
 */
public class ConfluenceHttpError extends ConfluenceBaseError {
  private final int myStatusCode;
  private final MapObject myEntity;

  /**
   * The status text becomes the message; the entity is null when the body was not JSON.
   */
  public ConfluenceHttpError(int statusCode, String statusText, @Nullable MapObject entity) {
    super(statusText);
    myStatusCode = statusCode;
    myEntity = entity;
  }

  public int getStatusCode() {
    return myStatusCode;
  }

  @Nullable
  public MapObject getEntity() {
    return myEntity;
  }

  @Override
  public String toString() {
    // For example "HTTP 404 Not Found".
    return "HTTP " + myStatusCode + " " + getMessage();
  }
}
