package com.almworks.structure.gantt;

/**
 * A date constraint on a bar: its start or finish no earlier or no later than a date.
 */
public enum ConstraintType {
  START_NO_EARLIER,
  START_NO_LATER,
  FINISH_NO_EARLIER,
  FINISH_NO_LATER;

  /**
   * True for the two start constraints; the finish ones bind the bar's finish.
   */
  public boolean isStart() {
    return this == START_NO_EARLIER || this == START_NO_LATER;
  }
}
