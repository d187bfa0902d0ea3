package com.almworks.jira.structure.api.export.printable;

import com.almworks.jira.structure.api.export.ExportCell;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of the printable (HTML) export.
 */
public interface PrintableCell extends ExportCell {
  void addClasses(String... classes);

  /**
   * Classes for the whole row, not only this cell.
   */
  void addRowClasses(String... classes);

  void setHtml(@Nullable String html);
}
