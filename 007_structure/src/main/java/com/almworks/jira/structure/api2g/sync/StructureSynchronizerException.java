package com.almworks.jira.structure.api2g.sync;

/**
 * A synchronizer cannot be installed, changed or run.
 */
public class StructureSynchronizerException extends Exception {
  /**
   * Checked exception: callers of install, update and run must handle it.
   */
  public StructureSynchronizerException(String message) {
    super(message);
  }

  public StructureSynchronizerException(String message, Throwable cause) {
    super(message, cause);
  }
}
