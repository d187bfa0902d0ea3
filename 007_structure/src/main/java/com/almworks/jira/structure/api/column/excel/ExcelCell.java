package com.almworks.jira.structure.api.column.excel;

import com.almworks.jira.structure.api.column.export.ExportCell;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of the Excel export.
 */
public interface ExcelCell extends ExportCell {
  /**
   * The style sets how the exporter formats the cell's value, for example DATE for a value given
   * with setDate.
   */
  void setStyle(@Nullable ExcelStyle style);

  /** Indention level of the cell text, as the hierarchy depth. */
  void setIndention(int indention);

  /** Text with the emphasis of the given HTML kept as rich text. */
  void setRichTextFromHtml(@Nullable String html);
}
