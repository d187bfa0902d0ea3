package com.almworks.jira.structure.api.export;

/**
 * Keys of the objects that exporters put into the export context for renderers (see AttributeContext.getObject).
 */
public class ExportContextKeys {
  /**
   * Keys that are not tied to one export format.
   */
  public static class Export {
    /** The view specification being exported. */
    public static final String VIEW_SPECIFICATION = "export.viewSpecification";
  }

  /** Apache POI objects of an Excel export. */
  public static class Excel {
    /**
     * Renderers read these through the context's getObject and cast to the matching POI type.
     */
    public static final String POI_WORKBOOK = "excel.poi.workbook";
    public static final String POI_HELPER = "excel.poi.creationHelper";
    public static final String POI_SHEET = "excel.poi.sheet";
    public static final String POI_ROWNUM = "excel.poi.rowNum";
    public static final String POI_ROW = "excel.poi.row";
    public static final String POI_COLUMN = "excel.poi.column";
    public static final String POI_CELL = "excel.poi.cell";
  }
}
