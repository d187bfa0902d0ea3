/*
 * Checked exception that carries a message, an optional cause, and the key of the rejected
 * parameter, which is readable through getKey.
 */
package com.almworks.jira.structure.maintenance;

public class InvalidParamException extends Exception {
  private final String myKey;

  public InvalidParamException(String message, String key) {
    super(message);
    myKey = key;
  }

  public InvalidParamException(String message, Throwable cause, String key) {
    super(message, cause);
    myKey = key;
  }

  public String getKey() {
    return myKey;
  }
}
