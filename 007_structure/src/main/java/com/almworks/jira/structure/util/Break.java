package com.almworks.jira.structure.util;

/**
 * A short-jump runtime exception that doesn't generate stack trace. 
 */
public final class Break extends RuntimeException {
  public Break() {
    super();
  }

  public Break(String message) {
    super(message);
  }

  public Break(String message, Throwable cause) {
    super(message, cause);
  }

  public Break(Throwable cause) {
    super(cause);
  }

  /**
   * Returning this skips stack capture, so throwing Break is cheap for control flow, but a caught
   * Break carries no stack trace.
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
}
