package com.almworks.jira.structure.api.process;

import org.jetbrains.annotations.NotNull;

/**
 * State of a managed process; {@link #getValue()} is its stored form.
 */
public enum ProcessStatus {
  /**
   * Stored values must stay unique and unchanged, since valueOf(int) maps them back and throws for
   * a value no constant holds.
   */
  PENDING(0),
  RUNNING(1),
  FINISHED(2);

  private final int myValue;

  ProcessStatus(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }

  /**
   * @throws IllegalArgumentException if no status has this stored value
   */
  @NotNull
  public static ProcessStatus valueOf(int value) {
    for (ProcessStatus status : values()) {
      if (status.myValue == value) return status;
    }
    throw new IllegalArgumentException("no process status with value " + value);
  }
}
