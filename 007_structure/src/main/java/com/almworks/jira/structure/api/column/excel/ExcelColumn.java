package com.almworks.jira.structure.api.column.excel;

import com.almworks.jira.structure.api.column.export.ExportColumn;

import org.jetbrains.annotations.Nullable;

/**
 * A column of the Excel export.
 */
public interface ExcelColumn extends ExportColumn<ExcelCell> {
  void setDefaultStyle(@Nullable ExcelStyle style);
}
