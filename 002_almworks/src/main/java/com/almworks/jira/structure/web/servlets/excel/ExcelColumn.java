/*
 * Base for one exported spreadsheet column. prepare applies a default column style before rows are
 * written, writeCell fills each row's cell, and finish auto-sizes the column and then caps its
 * width. Subclasses override the style, alignment and width cap.
 */
package com.almworks.jira.structure.web.servlets.excel;

import com.atlassian.jira.issue.Issue;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

abstract class ExcelColumn {
  /**
   * Cap measured in characters.
   */
  private static final int MAX_WIDTH = 60;

  protected final ExportState myState;

  public ExcelColumn(ExportState state) {
    myState = state;
  }

  public void prepare(int column, Cell headerCell) {
    CellStyle style = getDefaultColumnStyle();
    // A null style leaves the sheet's column default untouched.
    if (style != null)
      myState.getSheet().setDefaultColumnStyle(column, style);
  }

  protected CellStyle getDefaultColumnStyle() {
    return myState.getDefaultStyle();
  }

  public abstract void writeCell(Cell cell, Issue issue, int depth);

  public abstract String getHeaderText();

  public boolean isRightAligned() {
    return false;
  }

  public void finish(int column) {
    Sheet sheet = myState.getSheet();
    sheet.autoSizeColumn(column);
    int maxWidth = getMaxWidth();
    if (maxWidth > 0) {
      // Shifting by 8 converts characters to 1/256-character width units, so 60 becomes 15360.
      maxWidth <<= 8;
      if (sheet.getColumnWidth(column) > maxWidth)
        sheet.setColumnWidth(column, maxWidth);
    }
  }

  /**
   * A non-positive value disables the cap in finish.
   */
  protected int getMaxWidth() {
    return MAX_WIDTH;
  }
}
