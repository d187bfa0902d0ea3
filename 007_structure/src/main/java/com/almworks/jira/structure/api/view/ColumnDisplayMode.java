package com.almworks.jira.structure.api.view;

/**
 * How a view fits its columns into the table width (stored as an int in view specifications).
 */
public class ColumnDisplayMode {
  /** Columns keep their widths; the table scrolls. */
  public static final int FIXED = 1;
  /** Columns are scaled to the table width. */
  public static final int AUTO_FIT = 2;

  /**
   * DEFAULT must stay one of the values that isValid accepts.
   */
  public static final int DEFAULT = AUTO_FIT;

  /**
   * Only 1 and 2 are valid, so 0 and every other int are rejected.
   */
  public static boolean isValid(int mode) {
    return mode == FIXED || mode == AUTO_FIT;
  }
}
