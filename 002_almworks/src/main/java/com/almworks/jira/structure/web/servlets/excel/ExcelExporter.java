/*
 * Builds a single-sheet .xls workbook with Apache POI from the forest, renderers and expand state
 * held by the ForestExporter base class. createWorkbook derives the filename and sheet name from
 * the forest display name and wraps each renderer in a PoiColumn. It then writes a header at sheet
 * row 0 and one row per forest item below it, sizes the columns, and groups rows into outline
 * groups by depth. Last it sets the freeze pane, print setup, header, footer and summary
 * properties. The POI workbook, sheet, current row, row number, column and cell are published as
 * context objects before each renderer call. getFilename and writeWorkbookTo give useful results
 * only after createWorkbook has run.
 */
package com.almworks.jira.structure.web.servlets.excel;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.column.excel.ExcelCell;
import com.almworks.jira.structure.api.column.excel.ExcelColumn;
import com.almworks.jira.structure.api.column.excel.ExcelStyle;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRow;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.util.HtmlRichTextConvertor;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.web.export.ForestExporter;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_CELL;
import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_COLUMN;
import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_HELPER;
import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_ROW;
import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_ROWNUM;
import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_SHEET;
import static com.almworks.jira.structure.api.column.ColumnContextKeys.Excel.POI_WORKBOOK;

public class ExcelExporter extends ForestExporter<ExcelCell, ExcelColumn> {
  /**
   * POI column widths are in 1/256 of a character, so 15360 / 256 = 60.
   */
  private static final int MAX_COLUMN_WIDTH = 15360; // 60 characters
  /**
   * Longer strings are cut to this length by safeValue before they reach a cell.
   */
  private static final int MAX_CELL_LENGTH = 16383;
  /**
   * An .xls sheet holds 65536 rows; one of them is used by the header row.
   */
  private static final int MAX_ROW_COUNT = 65530;
  /**
   * Caps the builder length, separators included, while copying the name into the filename.
   */
  private static final int MAX_STRUCTURE_NAME_IN_FILENAME = 20;

  /**
   * Percentages are rounded to steps of 1/10000 in setPercentage.
   */
  public static final int PERCENT_GRID = 10000;

  private final HtmlRichTextConvertor myHtmlConvertor;
  private final HSSFWorkbook myWorkbook = new HSSFWorkbook();
  private final CreationHelper myCreationHelper = myWorkbook.getCreationHelper();
  private final ExcelStyleHelper myStyleHelper = new ExcelStyleHelper(myWorkbook, myCreationHelper);
  private String myFilename;
  private String myStructureName;
  private Sheet mySheet;
  private List<PoiColumn> myColumns;

  public ExcelExporter(StructurePluginHelper pluginHelper,
             StructureViewManager viewManager,
             ExtensionService extensionService,
             IssueManager issueManager, StructureAttributeService structureAttributeService,
             ForestService forestService, RowManager rowManager,
             ForestPermissionsCache permissionsHelper)
  {
    super(pluginHelper, viewManager, extensionService, structureAttributeService, issueManager, forestService, rowManager, permissionsHelper);
    myHtmlConvertor = new HtmlRichTextConvertor();
    myHtmlConvertor.setNormalizeWhitespace(true);
  }

  @Override
  protected ExportFormat getExportFormat() {
    return ExportFormat.MS_EXCEL;
  }

  @Override
  protected int getMaximumRows() {
    // todo if the limit is exceeded, offer to lower expansion level
    return MAX_ROW_COUNT;
  }

  @Override
  protected boolean isSkipCollapsed() {
    // must export entire structure -- row grouping will hide collapsed parts (and will be more convenient)
    return false;
  }

  /**
   * The steps must run in this order: data rows are numbered after the header at row 0,
   * finishColumns styles the last data row, groupRows needs every row to exist, and finishSheet
   * selects row 1. Column indexes follow the order of myRenderers, starting at 0.
   */
  public void createWorkbook() throws StructureException {
    final String name = myForestService.getDisplayName(myForestSpec);
    myStructureName = name;
    myFilename = createFilename(name);

    mySheet = myWorkbook.createSheet(createSheetName(name));
    putContextObject(POI_WORKBOOK, myWorkbook);
    putContextObject(POI_HELPER, myCreationHelper);
    putContextObject(POI_SHEET, mySheet);
    myColumns = new ArrayList<PoiColumn>(myRenderers.size());
    int c = 0;
    for (ExportRenderer renderer : myRenderers)
      myColumns.add(new PoiColumn(renderer, c++));

    createHeaderRow();
    writeCells();
    finishColumns();
    groupRows();
    finishSheet();
  }

  /**
   * @return Suggested attachment file name for this workbook
   */
  private String createFilename(String structureName) {
    // Letters and digits are kept, and each run of other characters becomes one underscore.
    // Leading runs are dropped because prevWarIsBlank starts true. For example, "My Project: Q1"
    // gives "My_Project_Q1_", then the forest timestamp as yyMMdd_HHmm, then ".xls". A name with
    // no letters or digits gets the prefix "structure_".
    final StringBuilder builder = new StringBuilder();
    boolean prevWarIsBlank = true;
    for (int i = 0; i < structureName.length() && builder.length() < MAX_STRUCTURE_NAME_IN_FILENAME; i++) {
      char c = structureName.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        builder.append(c);
        prevWarIsBlank = false;
      } else if (!prevWarIsBlank) {
        builder.append('_');
        prevWarIsBlank = true;
      }
    }
    if (builder.length() == 0) {
      builder.append("structure_");
    } else if (!prevWarIsBlank) {
      builder.append('_');
    }
    builder.append(new SimpleDateFormat("yyMMdd_HHmm").format(myForestTs));
    builder.append(".xls");
    return builder.toString();
  }

  private String createSheetName(String structureName) {
    // Any colons left after the POI sanitising are removed and the result is trimmed. An empty
    // result falls back to the localized text for s.common.structure.
    String sheetName = WorkbookUtil.createSafeSheetName(structureName);
    // replace any of: / \ ? * [ ]
    if (sheetName.indexOf(':') >= 0) {
      sheetName = sheetName.replaceAll(":", "");
    }
    sheetName = sheetName.trim();
    if (sheetName.length() == 0)
      sheetName = myContext.getI18nHelper().getText("s.common.structure");
    return sheetName;
  }

  /**
   * Row number 0 and the header row are published before each column's configure, so renderers
   * configuring headers can reach them.
   */
  private void createHeaderRow() {
    Row headerRow = mySheet.createRow(0);
    putContextObject(POI_ROWNUM, 0);
    putContextObject(POI_ROW, headerRow);
    for (PoiColumn column : myColumns)
      column.configure(headerRow);
  }

  /**
   * Every export row gets a sheet row at rowNum(i), even when getRow() is null, so sheet rows stay
   * aligned with the forest indexes that groupRows uses. Such rows stay empty, and the context is
   * not updated for them.
   */
  private void writeCells() {
    int i = 0;
    for (ExportRow row : getIssueRows()) {
      Row poiRow = mySheet.createRow(rowNum(i));
      if (row.getRow() != null) {
        putContextObject(POI_ROWNUM, rowNum(i));
        putContextObject(POI_ROW, poiRow);
        for (PoiColumn c : myColumns)
          c.render(row, poiRow);
      }
      i++;
    }
  }

  /**
   * Shifts forest indexes past the header: forest index 0 is sheet row 1.
   */
  private int rowNum(int forestIndex) {
    return forestIndex + 1;
  }

  /**
   * For an empty forest this asks for rowNum(-1) = 0, the header row. The null check in finish
   * covers a row that does not exist.
   */
  private void finishColumns() {
    Row lastRow = mySheet.getRow(rowNum(myForest.size() - 1));
    for (PoiColumn column : myColumns) {
      column.finish(lastRow);
    }
  }

  /**
   * Grouping runs only when an expand state exists. Each groupUpwards(i, 0) call consumes one root
   * subtree, working from the end of the forest.
   */
  private void groupRows() {
    mySheet.setRowSumsBelow(false); // parent rows are placed above their grouped children
    if (myExpandState != null) {
      myExpandState.collapseAllUnderCollapsed(myForest); // to simplify algorithm below
      for (int i = myForest.size(); i > 0;) {
        i = groupUpwards(i, 0);
      }
    }
  }

  /**
   * Groups the children of the item that ends the subtree just before endIndex and returns the
   * index of the item at targetDepth that was consumed. For depths [0,1,2,1]: groupUpwards(4,0)
   * recurses over indexes 3 and 2. It groups sheet row 3 under index 1, then sheet rows 2..4 under
   * index 0, and returns 0. This relies on the forest starting at depth 0, with a child always
   * exactly one level below its parent.
   */
  private int groupUpwards(int endIndex, int targetDepth) {
    if (endIndex <= 0)
      return endIndex;
    int depth = myForest.getDepth(endIndex - 1);
    assert depth >= targetDepth : depth + " " + targetDepth;
    // An item already at the target level has no children here; it is consumed without making a
    // group.
    if (depth == targetDepth)
      return endIndex - 1;
    int index = endIndex;
    while (index > 0 && myForest.getDepth(index - 1) > targetDepth)
      index = groupUpwards(index, targetDepth + 1);
    assert index > 0 && myForest.getDepth(index - 1) == targetDepth : index + " " + this;
    mySheet.groupRow(rowNum(index), rowNum(endIndex - 1));
    // The group is collapsed when the parent item at index - 1 is not expanded at this depth.
    mySheet.setRowGroupCollapsed(rowNum(index), !isRowExpanded(myForest.getRow(index - 1), targetDepth));
    return index - 1;
  }

  /**
   * The freeze pane keeps the header row fixed, and setRepeatingRowsAndColumns repeats row 0 on
   * every printed page of sheet 0, with no repeating columns. The active cell is column 0 of the
   * first data row, or of the header when the forest is empty.
   */
  private void finishSheet() {
    mySheet.createFreezePane(0, rowNum(0));
    myWorkbook.setRepeatingRowsAndColumns(0, -1, -1, 0, 0);
    mySheet.getRow(myForest.isEmpty() ? 0 : rowNum(0)).getCell(0).setAsActiveCell();
    mySheet.setSelected(true);

    mySheet.setAutobreaks(true);
    mySheet.showInPane((short)0, (short)0);
    mySheet.setFitToPage(false);
    mySheet.setHorizontallyCenter(true);
    mySheet.setVerticallyCenter(false);
    PrintSetup printSetup = mySheet.getPrintSetup();
    printSetup.setLandscape(true);
    // The printout fits one page wide; a fit height of 0 allows any number of pages down.
    printSetup.setFitWidth((short)1);
    printSetup.setFitHeight((short)0);
    printSetup.setNotes(false);
    printSetup.setPaperSize(getDefaultPaperSize());

    String structureName = myStructureName;
    
    final String title = structureName;
    final Header header = mySheet.getHeader();
    header.setLeft(title);
    // The header shows the structure name on the left and "page / pages" on the right; the footer
    // shows the file name and the creation time in the user's locale.
    header.setRight(HSSFFooter.page() + " / " + HSSFFooter.numPages());
    final Footer footer = mySheet.getFooter();
    final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, myContext.getLocale());
    final Date creationDate = new Date();
    footer.setRight(format.format(creationDate));
    footer.setLeft(HSSFFooter.file());
    myWorkbook.createInformationProperties();
    SummaryInformation info = myWorkbook.getSummaryInformation();
    User user = StructureUtil.getUserOldObject(myContext.getUser());
    info.setTitle(title);
    // The author is the user's display name, or the localized word for anonymous when there is no
    // user.
    info.setAuthor(user == null ? myContext.getI18nHelper().getText("common.words.anonymous") : user.getDisplayName());
    info.setCreateDateTime(creationDate);
    info.setLastSaveDateTime(creationDate);
  }

  /**
   * Locales of the US or Canada get Letter paper; any other locale, including one without a
   * country, gets A4.
   */
  private short getDefaultPaperSize() {
    String defaultCountry = myContext.getLocale().getCountry();
    return Locale.US.getCountry().equals(defaultCountry) || Locale.CANADA.getCountry().equals(defaultCountry) ? PrintSetup.LETTER_PAPERSIZE : PrintSetup.A4_PAPERSIZE;
  }

  public String getFilename() {
    return myFilename;
  }

  public void writeWorkbookTo(OutputStream out) throws IOException {
    myWorkbook.write(out);
  }

  /**
   * Links one renderer to one sheet column. A single header cell and a single data cell object are
   * reused, pointed at each new POI cell in turn. myIsDateColumn becomes true once any cell in the
   * column gets a date.
   */
  private class PoiColumn implements ExcelColumn {
    private final ExportRenderer myRenderer;
    private final int myColumnIndex;
    private final PoiCell myHeaderCell;
    private final PoiCell myDataCell;
    private boolean myIsDateColumn;

    public PoiColumn(ExportRenderer renderer, int columnIndex) {
      myRenderer = renderer;
      myColumnIndex = columnIndex;
      myHeaderCell = new PoiCell();
      myDataCell = new PoiCell();
    }

    @Override
    public void setDefaultStyle(ExcelStyle style) {
      mySheet.setDefaultColumnStyle(myColumnIndex, myStyleHelper.getStyleFor(style));
    }

    @Override
    @NotNull
    public ExcelCell getHeaderCell() {
      return myHeaderCell;
    }

    /**
     * The header style and the column default style are applied before the renderer configures the
     * column, so the renderer can override them.
     */
    void configure(Row headerRow) {
      final Cell cell = headerRow.createCell(myColumnIndex);
      myHeaderCell.setPoiCell(cell);
      myHeaderCell.setStyle(ExcelStyle.HEADER_LEFT_ALIGNED);
      setDefaultStyle(ExcelStyle.DEFAULT);
      putContextObject(POI_COLUMN, myColumnIndex);
      putContextObject(POI_CELL, cell);
      configureColumnSafe(myRenderer, this);
    }

    /**
     * Indention is reset to 0 before each render because the PoiCell is shared across rows. A
     * nonzero value afterwards swaps in an indented variant of whatever style the renderer left on
     * the cell.
     */
    void render(ExportRow exportedRow, Row dataRow) {
      final Cell cell = dataRow.createCell(myColumnIndex);
      myDataCell.setPoiCell(cell);
      myDataCell.setIndention(0);
      putContextObject(POI_COLUMN, myColumnIndex);
      putContextObject(POI_CELL, cell);
      renderCellSafe(myRenderer, myDataCell, exportedRow);
      int indention = myDataCell.getIndention();
      if (indention > 0)
        cell.setCellStyle(myStyleHelper.getOrCreateIndentedStyle(cell.getCellStyle(), indention));
    }

    /**
     * For a date column, an auto-sized width of 3000 grows by 512 (two characters) to 3512. One of
     * 15000 grows to 15512 and is then capped to 15360. A width of 0 is left as it is.
     * CellUtil.getCell creates a missing cell, so every column of the last row gets the last-row
     * style.
     */
    void finish(Row lastRow) {
      mySheet.autoSizeColumn(myColumnIndex);
      int w0 = mySheet.getColumnWidth(myColumnIndex);
      int w1 = w0;
      if (w1 > 0 && myIsDateColumn) {
        w1 += 512; // stretch date columns a little beyond the auto-sized width
      }
      if (w1 > MAX_COLUMN_WIDTH)
        w1 = MAX_COLUMN_WIDTH;
      if (w1 != w0)
        mySheet.setColumnWidth(myColumnIndex, w1);

      if (lastRow != null) {
        Cell cell = CellUtil.getCell(lastRow, myColumnIndex);
        cell.setCellStyle(myStyleHelper.getOrCreateLastRowStyle(cell.getCellStyle()));
      }
    }

    /**
     * The builder and decoration list are reused across HTML conversions and cleared before each
     * one.
     */
    private class PoiCell implements ExcelCell {
      private final StringBuilder myBuilder = new StringBuilder();
      private final List<HtmlRichTextConvertor.TextDecoration> myDecorations = new ArrayList<>();
      private Cell myPoiCell;
      private int myIndention;

      void setPoiCell(Cell poiCell) {
        myPoiCell = poiCell;
      }

      @Override
      public void setStyle(ExcelStyle style) {
        myPoiCell.setCellStyle(myStyleHelper.getStyleFor(style));
      }

      @Override
      public void setIndention(int indention) {
        // Clamped to 0..15, so 20 becomes 15 and -3 becomes 0.
        myIndention = Math.max(0, Math.min(indention, 15));
      }

      int getIndention() {
        return myIndention;
      }

      @Override
      public void setText(String text) {
        if (text == null) {
          clearCell();
        } else {
          myPoiCell.setCellValue(safeValue(text));
        }
      }

      /**
       * If conversion fails, the truncated raw HTML is stored as rich text, and empty converted
       * text clears the cell. Otherwise decoration offsets are clamped to the truncated length, so
       * decorations beyond it are cut or skipped. em and i apply italic, strong and b apply bold,
       * and other tags are ignored.
       */
      @Override
      public void setRichTextFromHtml(String html) {
        myBuilder.setLength(0);
        myDecorations.clear();
        boolean converted = myHtmlConvertor.convert(html, myBuilder, myDecorations);
        if (!converted) {
          myPoiCell.setCellValue(myCreationHelper.createRichTextString(safeValue(html)));
        } else if (myBuilder.length() == 0) {
          clearCell();
        } else {
          String s = safeValue(myBuilder.toString());
          int len = s.length();
          RichTextString text = myCreationHelper.createRichTextString(s);
          for (HtmlRichTextConvertor.TextDecoration d : myDecorations) {
            String tag = d.getTag();
            int from = Math.min(d.getStartOffset(), len);
            int to = Math.min(d.getEndOffset(), len);
            if (from >= to)
              continue;
            if ("em".equalsIgnoreCase(tag) || "i".equalsIgnoreCase(tag)) {
              text.applyFont(from, to, myStyleHelper.getItalicFont());
            } else if ("strong".equalsIgnoreCase(tag) || "b".equalsIgnoreCase(tag)) {
              text.applyFont(from, to, myStyleHelper.getBoldFont());
            }
          }
          myPoiCell.setCellValue(text);
        }
      }

      private String safeValue(String value) {
        return value.length() > MAX_CELL_LENGTH ? value.substring(0, MAX_CELL_LENGTH) : value;
      }

      /**
       * A null url clears the cell, and null text shows the url itself. Constructing a URL serves
       * only as validation; a malformed url is written as plain text without a link.
       */
      @Override
      public void setHyperlink(String text, String url) {
        if (url == null) {
          clearCell();
        } else {
          if (text == null) {
            text = url;
          }
          try {
            new URL(url);
            myPoiCell.setCellValue(safeValue(text));
            Hyperlink h = myCreationHelper.createHyperlink(Hyperlink.LINK_URL);
            h.setAddress(url);
            myPoiCell.setHyperlink(h);
          } catch (MalformedURLException e) {
            // just use text as a fall back
            setText(text);
          }
        }
      }

      @Override
      public void setNumber(Number number) {
        if (number == null) {
          clearCell();
        } else {
          myPoiCell.setCellValue(number.doubleValue());
        }
      }

      @Override
      public void setPercentage(@Nullable Double percentage) {
        if (percentage == null) {
          clearCell();
        } else {
          // Takes a fraction, not 0..100. For example, 0.123456 becomes round(1234.56) / 10000 =
          // 0.1235; 1.5 is capped to 1 and -0.2 is raised to 0.
          myPoiCell.setCellValue(Math.min(1, Math.max(0, Math.round(percentage * PERCENT_GRID) / (double)PERCENT_GRID)));
        }
      }

      @Override
      public void setDate(Date date) {
        if (date == null) {
          clearCell();
        } else {
          myPoiCell.setCellValue(date);
          // This makes finish widen the column for date display.
          myIsDateColumn = true;
        }
      }

      @Override
      public void setDatetime(Date date) {
        setDate(date);
      }

      @Override
      public void setDuration(Long duration) {
        if (duration == null) {
          clearCell();
        } else {
          // seconds to days
          myPoiCell.setCellValue(duration.doubleValue() / 86400);
        }
      }

      /**
       * Making the cell blank drops any value it held.
       */
      private void clearCell() {
        myPoiCell.setCellType(Cell.CELL_TYPE_BLANK);
      }
    }
  }
}
