package com.almworks.jira.structure.rest.data;

/**
 * The data posted to REST is invalid
 */
public class InvalidDataException extends Exception {
  /**
   * The message is passed through unchanged and ends up in the REST error's message field.
   */
  public InvalidDataException(String message) {
    super(message);
  }
}
