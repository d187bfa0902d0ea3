package com.almworks.jira.structure.api;

/**
 * Unchecked failure of the older API; the same as {@link com.almworks.jira.structure.api.error.StructureRuntimeException},
 * under the name that the older classes use.
 */
public class StructureRuntimeException extends com.almworks.jira.structure.api.error.StructureRuntimeException {
  /**
   * Adds nothing to the parent; catching the parent class also catches these, but catching this
   * class misses failures thrown under the parent's name.
   */
  public StructureRuntimeException(String message) {
    super(message);
  }

  public StructureRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public StructureRuntimeException(Throwable cause) {
    super(cause);
  }
}
