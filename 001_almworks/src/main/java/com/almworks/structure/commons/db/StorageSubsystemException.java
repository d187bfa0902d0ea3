package com.almworks.structure.commons.db;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

/**
 * A failure of the database layer under ActiveObjects: a failed statement, a lock that cannot be
 * taken, an unsupported database.
 */
public class StorageSubsystemException extends StructureRuntimeException {
  public StorageSubsystemException(Throwable cause) {
    super(cause);
  }

  /**
   * Used with a message alone where no underlying exception exists, as for a null returned key.
   */
  public StorageSubsystemException(String message) {
    super(message);
  }

  public StorageSubsystemException(String message, Throwable cause) {
    super(message, cause);
  }
}
