/*
 * Checked exception for invalid input, carrying only a message.
 */
package com.almworks.structure.commons.rest;

public class InvalidDataException extends Exception {
  public InvalidDataException(String message) {
    super(message);
  }
}
