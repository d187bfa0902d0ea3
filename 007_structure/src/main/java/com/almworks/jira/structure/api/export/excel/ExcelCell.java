package com.almworks.jira.structure.api.export.excel;

import com.almworks.jira.structure.api.export.ExportCell;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of an Excel export.
 */
public interface ExcelCell extends ExportCell {
  /**
   * The style comes from the fixed ExcelStyle set; a cell cannot define its own.
   */
  void setStyle(@Nullable ExcelStyle style);

  /** Indentation level, such as the depth of the row in the first column. */
  void setIndention(int indention);

  /** Rich text made from the HTML (bold, italic, links...). */
  void setRichTextFromHtml(@Nullable String html);
}
