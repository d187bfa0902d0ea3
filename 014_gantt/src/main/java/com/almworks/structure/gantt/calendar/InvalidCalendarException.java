package com.almworks.structure.gantt.calendar;

import org.jetbrains.annotations.NotNull;

/**
 * Work calendar data that fails validation: the property at fault and a message for the user.
 */
public class InvalidCalendarException extends Exception {
  @NotNull
  private final String myProperty;

  /**
   * The message may be null. The property names the field at fault.
   */
  public InvalidCalendarException(@NotNull String property, String message) {
    super(message);
    myProperty = property;
  }

  @NotNull
  public String getProperty() {
    return myProperty;
  }
}
