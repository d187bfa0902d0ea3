package com.almworks.jira.structure.api.export.printable;

/**
 * How the printable export shows percentages.
 */
public enum PercentageStyle {
  PERCENT_TEXT,
  /**
   * Draws the value, a fraction such as 0.75 from setPercentage, as a bar.
   */
  PROGRESS_BAR
}
