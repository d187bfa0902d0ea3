package com.almworks.jira.structure.api.job;

/**
 * Thrown when {@link StructureJobManager} cannot accept a job for execution or scheduling.
 */
public class StructureJobException extends Exception {
  /**
   * A checked exception: every StructureJobManager method that accepts a job declares it, so
   * callers must handle a refusal.
   */
  public StructureJobException() {
  }

  public StructureJobException(String message) {
    super(message);
  }

  public StructureJobException(String message, Throwable cause) {
    super(message, cause);
  }

  public StructureJobException(Throwable cause) {
    super(cause);
  }
}
