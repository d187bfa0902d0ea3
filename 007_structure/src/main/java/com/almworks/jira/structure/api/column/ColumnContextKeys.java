package com.almworks.jira.structure.api.column;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keys of the objects that the exporter and the issue data service put into an {@link AttributeContext} for
 * columns and renderers to read. Only their owner sets them: {@link AttributeContext#putObject} refuses them.
 */
public class ColumnContextKeys {
  public static class Export {
    /** The view specification being exported. */
    public static final String VIEW_SPECIFICATION = "export.viewSpecification";
  }

  public static class IssueData {
    /** The list of field specifications requested from the issue data service. */
    public static final String FIELD_SPECS = "issueData.fieldSpecs";
  }

  /** Apache POI objects of the Excel export, current for the column, row or cell being rendered. */
  public static class Excel {
    public static final String POI_WORKBOOK = "excel.poi.workbook";
    public static final String POI_HELPER = "excel.poi.creationHelper";
    public static final String POI_SHEET = "excel.poi.sheet";
    public static final String POI_ROWNUM = "excel.poi.rowNum";
    public static final String POI_ROW = "excel.poi.row";
    public static final String POI_COLUMN = "excel.poi.column";
    public static final String POI_CELL = "excel.poi.cell";
  }

  /**
   * Every key of the nested classes must be listed here, or isReadOnly lets other code overwrite
   * it. Keys are matched with equals, so an equal string built elsewhere is also refused.
   */
  private static final Set<Object> READ_ONLY = Collections.unmodifiableSet(new HashSet<Object>(Arrays.asList(
    Export.VIEW_SPECIFICATION, IssueData.FIELD_SPECS,
    Excel.POI_WORKBOOK, Excel.POI_HELPER, Excel.POI_SHEET, Excel.POI_ROWNUM, Excel.POI_ROW, Excel.POI_COLUMN, Excel.POI_CELL)));

  /**
   * False for null and for any key not in the set above.
   */
  public static boolean isReadOnly(Object key) {
    return READ_ONLY.contains(key);
  }
}
