package com.almworks.jira.structure.api.job;

/**
 * Signals that a job cannot be completed now but may succeed when tried again later.
 */
public class TemporaryJobException extends Exception {
  /**
   * A checked exception, so callers must catch it and may try the job again later.
   */
  public TemporaryJobException() {
  }

  public TemporaryJobException(String message) {
    super(message);
  }
}
