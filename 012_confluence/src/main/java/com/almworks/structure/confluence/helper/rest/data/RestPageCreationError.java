package com.almworks.structure.confluence.helper.rest.data;

public class RestPageCreationError {
  /**
   * The reason the page was not created, e.g. "Parent page cannot be empty."
   */
  public String message;
}
