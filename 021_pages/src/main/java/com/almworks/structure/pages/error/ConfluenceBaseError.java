package com.almworks.structure.pages.error;

/**
 * An error that came back instead of a Confluence response.
 */
public class ConfluenceBaseError {
  private final String myMessage;

  public ConfluenceBaseError(String message) {
    myMessage = message;
  }

  public String getMessage() {
    return myMessage;
  }

  /**
   * The bare message, so it reads as is in logs.
   */
  @Override
  public String toString() {
    return myMessage;
  }
}
