package com.almworks.jira.structure.api.export.excel;

import com.almworks.jira.structure.api.export.ExportColumn;

import org.jetbrains.annotations.Nullable;

/**
 * A column of an Excel export.
 */
public interface ExcelColumn extends ExportColumn<ExcelCell> {
  /**
   * Style for the whole column, unlike a single cell's setStyle.
   */
  void setDefaultStyle(@Nullable ExcelStyle style);
}
