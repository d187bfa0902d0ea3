package com.almworks.jira.structure.structure2x;

/** The 2.x database cannot be opened or read. */
public class Structure2xDatabaseException extends Exception {
  public Structure2xDatabaseException(String message) {
    super(message);
  }

  /**
   * The cause is the SQLException raised while opening or using the database.
   */
  public Structure2xDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
