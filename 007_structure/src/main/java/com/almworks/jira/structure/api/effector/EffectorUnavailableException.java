package com.almworks.jira.structure.api.effector;

/**
 * An effector cannot work now.
 */
public class EffectorUnavailableException extends Exception {
  /**
   * Thrown by the form methods of Effector when the effector cannot work now.
   */
  public EffectorUnavailableException(String message) {
    super(message);
  }

  public EffectorUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
