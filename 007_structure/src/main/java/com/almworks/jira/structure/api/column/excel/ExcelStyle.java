package com.almworks.jira.structure.api.column.excel;

/**
 * Cell styles of the Excel export, which the exporter turns into workbook styles.
 */
public enum ExcelStyle {
  /**
   * The exporter turns each constant into a workbook style, so a new constant needs its own
   * workbook style.
   */
  DEFAULT,
  DATE,
  DATETIME,
  DURATION,
  PERCENTAGE,
  HEADER_LEFT_ALIGNED,
  HEADER_RIGHT_ALIGNED,
  HYPERLINK,
  HYPERLINK_UNDECORATED
}
