package com.almworks.jira.structure.api.column;

/**
 * A column or attribute of the older column API cannot be made from its specification.
 */
public class StructureColumnException extends Exception {
  /**
   * With neither message nor cause, getMessage() returns null.
   */
  public StructureColumnException() {
  }

  public StructureColumnException(String message) {
    super(message);
  }

  public StructureColumnException(Throwable cause) {
    super(cause);
  }
}
