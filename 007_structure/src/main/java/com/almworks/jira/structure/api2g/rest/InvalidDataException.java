/*
 * Checked exception that carries only a message and no cause.
 */
package com.almworks.jira.structure.api2g.rest;

public class InvalidDataException extends Exception {
  public InvalidDataException(String message) {
    super(message);
  }
}
