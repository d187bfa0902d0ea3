package com.almworks.jira.structure.api.export.excel;

/**
 * Cell styles of an Excel export.
 */
public enum ExcelStyle {
  /**
   * A fixed set; renderers pick one instead of building formats.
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
