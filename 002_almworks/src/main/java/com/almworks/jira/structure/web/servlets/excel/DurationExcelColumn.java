/*
 * Exports a duration field as a fraction of days, so that the duration cell style can display it.
 * Missing values fall back to the parent column's rendering.
 */
package com.almworks.jira.structure.web.servlets.excel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

class DurationExcelColumn extends FieldExcelColumn {
  public DurationExcelColumn(ExportState state, String fieldId, ColumnLayoutItem item) {
    super(state, fieldId, item, false);
  }

  protected CellStyle getDefaultColumnStyle() {
    return myState.getDurationStyle();
  }

  public boolean isRightAligned() {
    return true;
  }

  public void writeCell(Cell cell, Issue issue, int depth) {
    Long value = issue.getLong(myFieldId);
    if (value != null) {
      // Seconds are divided by 86400 as a double, so 7200 becomes about 0.083 of a day instead of
      // truncating to 0.
      cell.setCellValue((double) value / (24 * 60 * 60));
    } else {
      super.writeCell(cell, issue, depth);
    }
  }
}
