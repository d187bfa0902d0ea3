/*
 * Exception for storage subsystem failures; its three constructors pass a message, a cause, or
 * both unchanged to StructureRuntimeException.
 */
package com.almworks.jira.structure.services2g;

import com.almworks.jira.structure.api.StructureRuntimeException;

public class StorageSubsystemException extends StructureRuntimeException {
  public StorageSubsystemException(Throwable cause) {
    super(cause);
  }

  public StorageSubsystemException(String message) {
    super(message);
  }

  public StorageSubsystemException(String message, Throwable cause) {
    super(message, cause);
  }
}
