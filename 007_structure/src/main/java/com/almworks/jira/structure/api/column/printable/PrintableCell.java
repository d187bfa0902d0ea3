package com.almworks.jira.structure.api.column.printable;

import com.almworks.jira.structure.api.column.export.ExportCell;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of the printable (HTML) export.
 */
public interface PrintableCell extends ExportCell {
  /** CSS classes of the cell. */
  void addClasses(String... classes);

  /** CSS classes of the row that holds the cell. */
  void addRowClasses(String... classes);

  /**
   * HTML markup for the cell, in contrast to the plain text given with setText.
   */
  void setHtml(@Nullable String html);
}
