package com.almworks.jira.structure.api.view;

/**
 * How a view shows rows (stored as an int in view specifications).
 */
public class RowDisplayMode {
  /** One line a row. */
  public static final int SINGLE_LINE = 1;
  /** Rows grow to show wrapped cell text. */
  public static final int MULTI_LINE = 2;

  /**
   * DEFAULT must stay one of the values that isValid accepts.
   */
  public static final int DEFAULT = SINGLE_LINE;

  /**
   * Only 1 and 2 are valid, so 0 and every other int are rejected.
   */
  public static boolean isValid(int mode) {
    return mode == SINGLE_LINE || mode == MULTI_LINE;
  }
}
