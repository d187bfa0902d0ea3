package com.almworks.jira.structure.api.export;

/**
 * A column of an exported table, which a renderer configures before the cells are rendered.
 */
public interface ExportColumn<C extends ExportCell> {
  /**
   * The cell holding the column's title, filled like any other cell.
   */
  C getHeaderCell();

  /** Decimal places for numbers. */
  void setRounding(int decimalPlaces);
}
