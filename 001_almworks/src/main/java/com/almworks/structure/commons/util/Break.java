package com.almworks.structure.commons.util;

/**
 * A Throwable that does not record the stack. For quick stack unwinding.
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
   * Returning this skips capturing the stack, which keeps throwing cheap when used for control
   * flow.
   */
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
}
