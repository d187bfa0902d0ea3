package com.almworks.jira.structure.api.column.printable;

import com.almworks.jira.structure.api.column.export.ExportColumn;

import org.jetbrains.annotations.Nullable;

/**
 * A column of the printable (HTML) export.
 */
public interface PrintableColumn extends ExportColumn<PrintableCell> {
  void setMultiline(boolean multiline);

  /**
   * Decides how the cells of this column filled with setPercentage are shown.
   */
  void setPercentageStyle(@Nullable PercentageStyle style);
}
