package com.almworks.jira.structure.api.column.printable;

/**
 * How the printable export shows a percentage: as text or as a progress bar.
 */
public enum PercentageStyle {
  /**
   * Applies to values set with setPercentage, a fraction where 1.0 means 100%.
   */
  PERCENT_TEXT,
  PROGRESS_BAR
}
