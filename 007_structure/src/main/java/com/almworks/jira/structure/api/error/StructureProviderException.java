package com.almworks.jira.structure.api.error;

/**
 * Thrown by a provider (of attributes, columns, exporters...) that cannot serve the given specification.
 */
public class StructureProviderException extends Exception {
  /**
   * No message and no cause, so getMessage() returns null.
   */
  public StructureProviderException() {
  }

  public StructureProviderException(String message) {
    super(message);
  }

  public StructureProviderException(String message, Throwable cause) {
    super(message, cause);
  }

  public StructureProviderException(Throwable cause) {
    super(cause);
  }
}
