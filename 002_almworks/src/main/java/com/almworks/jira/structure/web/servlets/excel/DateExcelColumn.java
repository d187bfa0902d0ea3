/*
 * Exports a date field as a real spreadsheet date value. A custom field is read through its value,
 * and a system field through the issue timestamp. When no date is found, the parent column writes
 * the cell instead. The column uses the date or date-time style, is right aligned, and gets extra
 * width after auto-sizing.
 */
package com.almworks.jira.structure.web.servlets.excel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

class DateExcelColumn extends FieldExcelColumn {
  private final boolean myUseTime;
  private final CustomField myCustomField;

  public DateExcelColumn(ExportState state, String fieldId, ColumnLayoutItem item, boolean useTime) {
    super(state, fieldId, item, false);
    myUseTime = useTime;
    NavigableField field = item.getNavigableField();
    // For a field that is not a custom field this stays null, and writeCell reads getTimestamp
    // with the field id instead.
    myCustomField = field instanceof CustomField ? (CustomField) field : null;
  }

  protected CellStyle getDefaultColumnStyle() {
    return myUseTime ? myState.getDateTimeStyle() : myState.getDateStyle();
  }

  public boolean isRightAligned() {
    return true;
  }

  public void writeCell(Cell cell, Issue issue, int depth) {
    Date date = null;
    if (myCustomField != null) {
      Object value = issue.getCustomFieldValue(myCustomField);
      // A custom value that is not a Date falls through to the parent's rendering.
      if (value instanceof Date)
        date = (Date) value;
    } else {
      date = issue.getTimestamp(myFieldId);
    }
    if (date != null)
      cell.setCellValue(date);
    else
      super.writeCell(cell, issue, depth);
  }

  public void finish(int column) {
    super.finish(column);
    Sheet sheet = myState.getSheet();
    int w = sheet.getColumnWidth(column);
    // The width is in 1/256-character units, so adding 512 widens the auto-sized column by two
    // characters.
    if (w > 0)
      sheet.setColumnWidth(column, w + 512);
  }
}
