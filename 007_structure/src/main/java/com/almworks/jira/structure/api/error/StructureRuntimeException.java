package com.almworks.jira.structure.api.error;

/**
 * Unchecked failure of the Structure plug-in, usually wrapping an exception of the storage or the host.
 */
public class StructureRuntimeException extends RuntimeException {
  public StructureRuntimeException() {
  }

  public StructureRuntimeException(String message) {
    super(message);
  }

  public StructureRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The message becomes the cause's toString(), or null when the cause is null.
   */
  public StructureRuntimeException(Throwable cause) {
    super(cause);
  }
}
