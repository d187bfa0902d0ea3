/*
 * Builds a single-sheet legacy Excel workbook (HSSF) from the exported forest. createWorkbook must
 * be called first: it makes the workbook and sheet, adds optional warning rows, the header row and
 * one sheet row per export row, then sizes columns, groups rows by forest depth and sets up
 * printing and document properties. Each renderer gets a PoiColumn, whose reused PoiCell turns
 * typed values (text, HTML, links, numbers, dates, durations) into POI cell values and styles. The
 * current POI row, cell and column index are put into the export context before each renderer
 * call. After that, getFilename and writeWorkbookTo read the stored results.
 */
package com.almworks.jira.structure.export.excel;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.export.ExportContextKeys;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.excel.ExcelColumn;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.export.ForestExporter;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.HtmlRichTextConverter;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;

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
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelExporter extends ForestExporter<ExcelCell, ExcelColumn> {
  // Excel constraints
  // unit of measurement is 1/256 of the width of a character
  private static final int MAX_COLUMN_WIDTH = 15360;
  // max cell length, the maximum 2-bytes positive number
  private static final int MAX_CELL_LENGTH = Short.MAX_VALUE;
  private static final int MAX_ROW_COUNT = 65530;
  // structure name is truncated down to this number of characters in the file name
  private static final int MAX_STRUCTURE_NAME_IN_FILENAME = 20;
  // grid for percentage number in %
  public static final int PERCENT_GRID = 10000;

  /**
   * Captures the value after "background-color:" up to the next semicolon, so "background-color:
   * #ffeeee; border: 0" yields "#ffeeee".
   */
  private static final Pattern BG_COLOR = Pattern.compile("background-color:\\s*([^;]+)");

  private static final String INTEGER_FORMAT = "0";
  private static final String INTEGER_PERCENTAGE_FORMAT = "0%";
  /**
   * %s is filled with one zero per decimal place. The doubled %% in the percentage pattern becomes
   * a literal percent sign.
   */
  private static final String NUMBER_FORMAT_PATTERN = "0.%s";
  private static final String PERCENTAGE_FORMAT_PATTERN = "0.%s%%";

  private HtmlRichTextConverter myHtmlConverter;
  private String myFilename;

  /**
   * These fields stay null until createWorkbook runs, so getFilename and writeWorkbookTo depend on
   * it having been called.
   */
  private HSSFWorkbook myWorkbook;
  private HSSFSheet mySheet;
  private CreationHelper myCreationHelper;
  private ExcelStyleHelper myStyleHelper;
  private ExcelImageHelper myImageHelper;
  /**
   * Holds one entry per renderer, in renderer order, so a column's index in this list matches its
   * sheet column index.
   */
  private List<PoiColumn> myColumns;

  public ExcelExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager, ExtensionService extensionService, IssueManager issueManager, StructureAttributeService attributeService, ForestService forestService, RowManager rowManager, ApplicationProperties applicationProperties, ForestAccessCache permissionsHelper) {
    super(pluginHelper, viewManager, extensionService, attributeService, issueManager, forestService, rowManager, applicationProperties, permissionsHelper);
  }

  @Override
  protected ExportFormat getExportFormat() {
    return ExportFormat.MS_EXCEL;
  }

  @Override
  protected int getMaximumRows() {
    return MAX_ROW_COUNT;
  }

  @Override
  protected boolean isSkipCollapsed() {
    // Collapsed branches are exported too
    return false;
  }

  /**
   * The steps run in a fixed order. Warnings and the header fix the row offsets, cells must exist
   * before columns are auto-sized and last-row styled, and grouping and print setup come last over
   * the filled sheet.
   */
  public void createWorkbook(Function<String, byte[]> imageResolver) {
    myWorkbook = new HSSFWorkbook();
    myCreationHelper = myWorkbook.getCreationHelper();
    myStyleHelper = new ExcelStyleHelper(myWorkbook);
    myHtmlConverter = new HtmlRichTextConverter();

    String name = myForestService.getDisplayName(myForestSpec);
    myFilename = createFilename(name);

    String sheetName = createSheetName(name);
    mySheet = myWorkbook.createSheet(sheetName);
    myImageHelper = new ExcelImageHelper(myWorkbook, mySheet, imageResolver);

    putContextObject(ExportContextKeys.Excel.POI_WORKBOOK, myWorkbook);
    putContextObject(ExportContextKeys.Excel.POI_HELPER, myCreationHelper);
    putContextObject(ExportContextKeys.Excel.POI_SHEET, mySheet);

    // Column indexes come from the renderers' positions, starting at 0.
    myColumns = new ArrayList<>(myRenderers.size());
    int c = 0;
    for (ExportRenderer renderer : myRenderers) {
      myColumns.add(new PoiColumn(renderer, c++));
    }

    createWarningRow();
    createHeaderRow();
    writeCells();
    finishColumns();
    groupRows();
    finishSheet(sheetName);
  }

  /**
   * Example: "My Project: Q1" gives "My_Project_Q1_" followed by the forest timestamp, such as
   * "240115_0930", and then ".xls".
   */
  private String createFilename(String structureName) {
    // the filename is assembled of the following components:
    // <structure name (truncated)> + "_" + <time stamp> + ".xls"
    StringBuilder builder = new StringBuilder();
    boolean whitespace = true;
    // Runs of characters that are not letters or digits collapse into one underscore. Leading ones
    // are dropped because the flag starts true. Copying stops once 20 characters are built.
    for (int i = 0; i < structureName.length() && builder.length() < MAX_STRUCTURE_NAME_IN_FILENAME; i++) {
      char c = structureName.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        builder.append(c);
        whitespace = false;
      } else if (!whitespace) {
        builder.append('_');
        whitespace = true;
      }
    }
    // A name with no letters or digits falls back to "structure_". Otherwise a separator is added
    // only if the name did not already end with one.
    if (builder.length() == 0) {
      builder.append("structure_");
    } else if (!whitespace) {
      builder.append('_');
    }
    builder.append(new SimpleDateFormat("yyMMdd_HHmm").format(myForestTs));
    builder.append(".xls");
    return builder.toString();
  }

  /**
   * Starts from POI's safe sheet name, removes any colons left, trims, and falls back to a
   * localized default when nothing remains.
   */
  private String createSheetName(String structureName) {
    String sheetName = WorkbookUtil.createSafeSheetName(structureName);
    if (sheetName.indexOf(':') >= 0) {
      sheetName = sheetName.replaceAll(":", "");
    }
    sheetName = sheetName.trim();
    if (sheetName.length() == 0) {
      sheetName = myContext.getI18n().getText("s.common.structure");
    }
    return sheetName;
  }

  /**
   * Writes up to two warnings, in rows 0 and 1, in the same order that getBaseTableRow counts
   * them.
   */
  private void createWarningRow() {
    int rownum = 0;
    if (!myForestUpToDate) {
      createWarningRow(rownum++, "s.export.forest-outdated");
    }
    if (!myLoadedConsistent) {
      createWarningRow(rownum++, "s.export.inconsistent");
    }
  }

  private void createWarningRow(int rownum, String i18nKey) {
    HSSFRow row = mySheet.createRow(rownum);
    // A merge is only added when there are at least two columns, because a single-cell range or a
    // range ending at column -1 would be invalid.
    if (myColumns.size() > 1) {
      mySheet.addMergedRegion(new CellRangeAddress(rownum, rownum, 0, myColumns.size() - 1));
    }
    HSSFCell cell = row.createCell(0);
    cell.setCellValue(myPluginHelper.getI18n().getText(i18nKey));
    cell.setCellStyle(myStyleHelper.getWarningStyle());
  }

  /**
   * dependent on the number of warnings shown, leaving an empty row after the warnings
   */
  private int getBaseTableRow() {
    // No warnings puts the header at row 0. One warning uses row 0 for the warning, leaves row 1
    // empty and puts the header at row 2. Two warnings fill rows 0 and 1, leave row 2 empty and
    // put the header at row 3.
    return myForestUpToDate ? myLoadedConsistent ? 0 : 2 : (myLoadedConsistent ? 2 : 3);
  }

  private void createHeaderRow() {
    // The header row is published in the context before the columns configure, so renderers can
    // reach it during configuration.
    HSSFRow row = mySheet.createRow(getBaseTableRow());
    putContextObject(ExportContextKeys.Excel.POI_ROWNUM, getBaseTableRow());
    putContextObject(ExportContextKeys.Excel.POI_ROW, row);

    for (PoiColumn column : myColumns) {
      column.configure(row);
    }
  }

  private void writeCells() {
    int i = 0;
    for (ExportRow row : getExportRows()) {
      // Each export row i goes to sheet row rowNum(i), and the context is updated before any
      // renderer sees the row.
      HSSFRow row1 = mySheet.createRow(rowNum(i));
      putContextObject(ExportContextKeys.Excel.POI_ROWNUM, rowNum(i));
      putContextObject(ExportContextKeys.Excel.POI_ROW, row1);
      for (PoiColumn column : myColumns) {
        column.render(row, row1);
      }
      i++;
    }
  }

  /**
   * Data starts one row below the header. With one warning the header is row 2, so forest index 0
   * lands on sheet row 3.
   */
  private int rowNum(int forestIndex) {
    return getBaseTableRow() + forestIndex + 1;
  }

  private void finishColumns() {
    // For an empty forest this resolves to rowNum(-1), which is the header row, so the last-row
    // style then goes onto the header.
    HSSFRow row = mySheet.getRow(rowNum(myForest.size() - 1));
    for (PoiColumn column : myColumns) {
      column.finish(row);
    }
    myImageHelper.resizeAddedImages();
  }

  private void groupRows() {
    // Puts outline summary rows above their details, so a parent row carries the expand or
    // collapse control for the children below it.
    mySheet.setRowSumsBelow(false);
    if (myExpandState != null) {
      myExpandState.collapseAllUnderCollapsed(myForest);
      // Each pass consumes one top-level subtree from the bottom of the forest upward, until index
      // 0 has been processed.
      for (int i = myForest.size(); i > 0; i = groupUpwards(i, 0)) {
        // empty
      }
    }
  }

  /**
   * Walks backward from endIndex. A row already at targetDepth is consumed alone. Otherwise the
   * deeper rows are consumed recursively until the parent at targetDepth is reached. Those rows
   * are then grouped under the parent, and the index just before the parent is returned. Example
   * with depths [0,1,1,0]: the call for 4 returns 3. The call for 3 recurses at depth 1 twice,
   * reaches index 1, groups sheet rows rowNum(1) to rowNum(2) under row 0, and returns 0.
   */
  private int groupUpwards(int endIndex, int targetDepth) {
    if (endIndex <= 0) {
      return endIndex;
    }
    int depth = myForest.getDepth(endIndex - 1);
    assert depth >= targetDepth : depth + " " + targetDepth;
    if (depth == targetDepth) {
      return endIndex - 1;
    }
    int index = endIndex;
    // Deeper subtrees are grouped first, so outline levels nest from the inside out.
    while (index > 0 && myForest.getDepth(index - 1) > targetDepth) {
      index = groupUpwards(index, targetDepth + 1);
    }
    assert index > 0 && myForest.getDepth(index - 1) == targetDepth : index + " " + this;
    mySheet.groupRow(rowNum(index), rowNum(endIndex - 1));
    // The group starts collapsed unless the parent row at index - 1 counts as expanded.
    mySheet.setRowGroupCollapsed(rowNum(index), !isRowExpanded(myForest.getRow(index - 1), targetDepth));
    return index - 1;
  }

  private void finishSheet(String sheetName) {
    // Freezes every row above the first data row, so the warning and header rows stay in view
    // while scrolling.
    mySheet.createFreezePane(0, rowNum(0));
    mySheet.setRepeatingRows(CellRangeAddress.valueOf("1"));

    // set single selection on any cell to eliminate wrong cursor position and multiselection alert on reopening
    mySheet.getRow(myForest.isEmpty() ? 0 : rowNum(0)).getCell(0).setAsActiveCell();
    mySheet.setSelected(true);

    // automatic page breaks
    mySheet.setAutobreaks(true);
    // arrange the sheet for printing
    mySheet.showInPane(0, 0);
    mySheet.setFitToPage(false);
    mySheet.setHorizontallyCenter(true);
    mySheet.setVerticallyCenter(false);
    PrintSetup printSetup = mySheet.getPrintSetup();
    printSetup.setLandscape(true);
    printSetup.setFitWidth((short) 1);
    printSetup.setFitHeight((short) 0);
    printSetup.setNotes(false);
    printSetup.setPaperSize(getDefaultPaperSize());

    // sheet name and page numbers in the header, file name and date/time in the footer
    Header header = mySheet.getHeader();
    header.setLeft(sheetName);
    // Uses Excel header codes that are replaced with the current page number and the total page
    // count when printed.
    header.setRight(HSSFFooter.page() + " / " + HSSFFooter.numPages());
    Footer footer = mySheet.getFooter();
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, myContext.getLocale());
    Date creationDate = new Date();
    footer.setRight(format.format(creationDate));
    footer.setLeft(HSSFFooter.file());

    myWorkbook.createInformationProperties();
    SummaryInformation info = myWorkbook.getSummaryInformation();
    ApplicationUser user = myContext.getUser();
    info.setTitle(sheetName);
    // A missing user gives a localized "anonymous" author instead of a null value.
    info.setAuthor(user == null ? myContext.getI18n().getText("common.words.anonymous") : user.getDisplayName());
    info.setCreateDateTime(creationDate);
    info.setLastSaveDateTime(creationDate);
  }

  /**
   * Chooses Letter paper for the US and Canada and A4 for every other country, including a locale
   * with no country.
   */
  private short getDefaultPaperSize() {
    String defaultCountry = myContext.getLocale().getCountry();
    if (Locale.US.getCountry().equals(defaultCountry) || Locale.CANADA.getCountry().equals(defaultCountry)) {
      return PrintSetup.LETTER_PAPERSIZE;
    } else {
      return PrintSetup.A4_PAPERSIZE;
    }
  }

  public String getFilename() {
    return myFilename;
  }

  public void writeWorkbookTo(OutputStream out) throws IOException {
    myWorkbook.write(out);
  }


  private class PoiColumn implements ExcelColumn {
    private final ExportRenderer myRenderer;
    private final int myColumnIndex;
    private final PoiCell myHeaderCell;
    private final PoiCell myDataCell;
    private boolean myIsDateColumn;
    private CellStyle myPercentageStyle = null;
    private CellStyle myNumericStyle = null;

    /**
     * Holds two reusable cells. The header cell is bound once in configure, and the data cell is
     * re-bound to a new POI cell for each row.
     */
    public PoiColumn(ExportRenderer renderer, int columnIndex) {
      myRenderer = renderer;
      myColumnIndex = columnIndex;
      myHeaderCell = new PoiCell();
      myDataCell = new PoiCell();
    }

    public void setDefaultStyle(ExcelStyle style) {
      mySheet.setDefaultColumnStyle(myColumnIndex, myStyleHelper.getStyleFor(style));
    }

    /**
     * With 2 decimal places the styles use the formats "0.00" and "0.00%". With 0 they use "0" and
     * "0%". Each call creates new workbook styles.
     */
    public void setRounding(int decimalPlaces) {
      if (decimalPlaces < 0) {
        throw new IllegalArgumentException("decimalPlaces must be non-negative");
      }
      if (decimalPlaces == 0) {
        myPercentageStyle = formatToCellStyle(INTEGER_PERCENTAGE_FORMAT);
        myNumericStyle = formatToCellStyle(INTEGER_FORMAT);
      } else {
        myPercentageStyle = getRoundingDataStyle(PERCENTAGE_FORMAT_PATTERN, decimalPlaces);
        myNumericStyle = getRoundingDataStyle(NUMBER_FORMAT_PATTERN, decimalPlaces);
      }
    }

    private CellStyle formatToCellStyle(String format) {
      DataFormat dataFormat = myWorkbook.createDataFormat();
      CellStyle cellStyle = myWorkbook.createCellStyle();
      cellStyle.setDataFormat(dataFormat.getFormat(format));
      return cellStyle;
    }

    private CellStyle getRoundingDataStyle(String pattern, int decimalPlaces) {
      final String fractionalFormat = StringUtils.repeat('0', decimalPlaces);
      String format = String.format(pattern, fractionalFormat);
      return formatToCellStyle(format);
    }

    @Override
    @NotNull
    public ExcelCell getHeaderCell() {
      return myHeaderCell;
    }

    /**
     * Applies the left-aligned header style and the default column style before the renderer
     * configures, so a renderer can override either one.
     */
    void configure(Row headerRow) {
      org.apache.poi.ss.usermodel.Cell cell = headerRow.createCell(myColumnIndex);
      myHeaderCell.setPoiCell(cell);
      myHeaderCell.setStyle(ExcelStyle.HEADER_LEFT_ALIGNED);
      setDefaultStyle(ExcelStyle.DEFAULT);

      putContextObject(ExportContextKeys.Excel.POI_COLUMN, myColumnIndex);
      putContextObject(ExportContextKeys.Excel.POI_CELL, cell);
      configureColumnSafe(myRenderer, this);
    }

    /**
     * The pinned style and then the indent style are built on whatever style the renderer left, so
     * both stack on top of the renderer's formatting.
     */
    void render(ExportRow exportedRow, Row dataRow) {
      org.apache.poi.ss.usermodel.Cell cell = dataRow.createCell(myColumnIndex);
      myDataCell.setPoiCell(cell);
      // The data cell is shared across rows, so its indent is reset here; otherwise one row's
      // indent would carry into the next.
      myDataCell.setIndention(0);

      putContextObject(ExportContextKeys.Excel.POI_COLUMN, myColumnIndex);
      putContextObject(ExportContextKeys.Excel.POI_CELL, cell);
      renderCellSafe(myRenderer, myDataCell, exportedRow);
      if (exportedRow.getRow().getItemId().equals(myPinnedItemId)) {
        cell.setCellStyle(myStyleHelper.getOrCreatePinnedStyle(cell.getCellStyle()));
      }
      int indention = myDataCell.getIndention();
      if (indention > 0) {
        cell.setCellStyle(myStyleHelper.getOrCreateIndentedStyle(cell.getCellStyle(), indention));
      }
    }

    /**
     * Auto-sizing needs the filled cells, which is why this runs after writeCells. Date columns
     * get 512 extra units (two characters), and the width is capped at 15360 units (60
     * characters).
     */
    void finish(Row lastRow) {
      mySheet.autoSizeColumn(myColumnIndex);
      int w0 = mySheet.getColumnWidth(myColumnIndex);
      int w1 = w0;
      if (w1 > 0 && myIsDateColumn) {
        w1 += 512;
      }
      if (w1 > MAX_COLUMN_WIDTH) {
        w1 = MAX_COLUMN_WIDTH;
      }
      if (w1 != w0) {
        mySheet.setColumnWidth(myColumnIndex, w1);
      }

      // Gives each column's cell in the last row an extra last-row style, creating the cell if it
      // is missing.
      if (lastRow != null) {
        org.apache.poi.ss.usermodel.Cell cell = CellUtil.getCell(lastRow, myColumnIndex);
        cell.setCellStyle(myStyleHelper.getOrCreateLastRowStyle(cell.getCellStyle()));
      }
    }

    /**
     * Collects a renderer's output for the currently bound POI cell. The builder and run lists are
     * scratch buffers reused across HTML conversions.
     */
    private class PoiCell implements ExcelCell {
      private final StringBuilder myBuilder = new StringBuilder();
      private final List<HtmlRichTextConverter.FormattingRun> myFormattingRuns = new ArrayList<HtmlRichTextConverter.FormattingRun>();
      private final List<HtmlRichTextConverter.Insert> myInserts = new ArrayList<HtmlRichTextConverter.Insert>();

      private org.apache.poi.ss.usermodel.Cell myPoiCell;
      private int myIndention;

      void setPoiCell(org.apache.poi.ss.usermodel.Cell poiCell) {
        myPoiCell = poiCell;
      }

      public void setStyle(ExcelStyle style) {
        myPoiCell.setCellStyle(myStyleHelper.getStyleFor(style));
      }

      @Override
      public void setIndention(int indention) {
        // Clamps the indent to 0..15, so 20 becomes 15 and -3 becomes 0.
        myIndention = Math.max(0, Math.min(indention, 15));
      }

      int getIndention() {
        return myIndention;
      }

      @Override
      public void setText(String text) {
        // A null value blanks the cell instead of storing text. Non-null text is cut to the
        // maximum cell length.
        if (text == null) {
          clearCell();
        } else {
          myPoiCell.setCellValue(safeValue(text));
        }
      }

      public void setRichTextFromHtml(String html) {
        // The buffers are cleared because they still hold the previous cell's conversion result.
        myBuilder.setLength(0);
        myFormattingRuns.clear();
        myInserts.clear();
        boolean converted = myHtmlConverter.convert(html, true, myBuilder, myFormattingRuns, myInserts);
        // When conversion fails, the raw HTML is stored as plain text, truncated if needed.
        if (!converted) {
          myPoiCell.setCellValue(safeValue(html));
          return;
        }
        // The background comes from the first div with class "panel" whose style declares a
        // background-color. That colour is applied to the whole cell.
        String bgColor = getBackgroundColor();
        if (bgColor != null) {
          myPoiCell.setCellStyle(myStyleHelper.getOrCreateBgColorStyle(myPoiCell.getCellStyle(), bgColor));
        }
        String text;
        // Only text that is not blank becomes rich text. Blank or empty text makes the cell a
        // possible image cell instead.
        if (myBuilder.length() != 0 && !StringUtils.isBlank((text = myBuilder.toString()))) {
          text = safeValue(text);
          int len = text.length();
          RichTextString richText = myCreationHelper.createRichTextString(text);
          for (HtmlRichTextConverter.FormattingRun run : myFormattingRuns) {
            // Run offsets are clamped to the truncated text. For example, with a length of 32767,
            // a run from 32000 to 33000 becomes 32000 to 32767, and runs lying fully past the end
            // are skipped.
            int from = Math.min(run.startOffset, len);
            int to = Math.min(run.endOffset, len);
            if (from >= to) {
              continue;
            }
            List<ExcelStyleHelper.FontFeature> features =
              run.decorations.stream().map(this::toFontFeature).filter(Objects::nonNull).collect(Collectors.toList());
            if (!features.isEmpty()) {
              richText.applyFont(from, to, myStyleHelper.getFont(features));
            }
          }
          myPoiCell.setCellValue(richText);
        } else {
          clearCell();
          // Tries the src of each img insert in turn. findFirst stops the lazy stream once
          // addImage accepts one, so at most one image is anchored to the cell.
          myInserts.stream()
            .filter(i -> "img".equals(i.decoration.tag))
            .map(i -> i.decoration.parameters.get("src"))
            .filter(Objects::nonNull)
            .filter(url -> myImageHelper.addImage(url, myPoiCell.getAddress()))
            .findFirst();
        }
      }

      /**
       * Cuts values longer than 32767 characters down to exactly that length.
       */
      private String safeValue(String value) {
        return value.length() > MAX_CELL_LENGTH ? value.substring(0, MAX_CELL_LENGTH) : value;
      }

      @Nullable
      private String getBackgroundColor() {
        // Only decorations on formatting runs are searched, not inserts, and the first non-null
        // colour found wins.
        return myFormattingRuns.stream()
          .flatMap(r -> r.decorations.stream())
          .filter(d -> "div".equals(d.tag))
          .filter(d -> "panel".equals(d.parameters.get("class")))
          .map(d -> d.parameters.get("style"))
          .filter(Objects::nonNull)
          .map(this::getBackgroundColor)
          .filter(Objects::nonNull)
          .findFirst()
          .orElse(null);
      }

      @Nullable
      private String getBackgroundColor(@NotNull String css) {
        Matcher matcher = BG_COLOR.matcher(css);
        return matcher.find() ? matcher.group(1) : null;
      }

      @Nullable
      private ExcelStyleHelper.FontFeature toFontFeature(@Nullable HtmlRichTextConverter.Decoration decoration) {
        if (decoration != null) {
          switch (decoration.tag) {
            case "strong":
            case "b":
              return ExcelStyleHelper.BOLD;
            case "em":
            case "i":
            case "cite":
              return ExcelStyleHelper.ITALIC;
            case "ins":
              return ExcelStyleHelper.UNDERLINE;
            case "del":
              return ExcelStyleHelper.STRIKEOUT;
            case "sub":
              return ExcelStyleHelper.SUBSCRIPT;
            case "sup":
              return ExcelStyleHelper.SUPERSCRIPT;
            case "font":
              return myStyleHelper.getColorFeature(decoration.parameters.get("color"));
            case "tt":
              return myStyleHelper.getMonospaceFeature();
          }
        }
        return null;
      }

      @Override
      public void setHyperlink(String text, String url) {
        if (url == null) {
          clearCell();
        } else {
          if (text == null) {
            text = url;
          }
          // Constructing a URL rejects unknown protocols. In that case the text is written as
          // plain text without a link.
          try {
            new URL(url); // validate URL for incorrect schemas, does not check syntax
            myPoiCell.setCellValue(safeValue(text));
            Hyperlink link = myCreationHelper.createHyperlink(HyperlinkType.URL);
            link.setAddress(url);
            myPoiCell.setHyperlink(link);
          } catch (MalformedURLException e) {
            setText(text);
          }
        }
      }

      @Override
      public void setNumber(Number number) {
        if (number == null) {
          clearCell();
        } else {
          // A rounding style exists only after setRounding; otherwise the cell keeps its current
          // style and the full value.
          if (myNumericStyle != null) {
            myPoiCell.setCellStyle(myNumericStyle);
          }
          myPoiCell.setCellValue(number.doubleValue());
        }
      }

      @Override
      public void setPercentage(@Nullable Double percentage) {
        if (percentage == null) {
          clearCell();
        } else if (myPercentageStyle != null) {
          setPercentageWithFormat(percentage);
        } else {
          setPercentageWithDefaultFormat(percentage);
        }
      }

      private void setPercentageWithDefaultFormat(Double percentage) {
        // Without a rounding style the fraction is rounded to four places, so 0.123456 becomes
        // 0.1235 (1234.56 rounded to 1235, then divided by 10000).
        myPoiCell.setCellValue(Math.round(percentage * PERCENT_GRID) / (double) PERCENT_GRID);
      }

      private void setPercentageWithFormat(@NotNull Double percentage) {
        myPoiCell.setCellStyle(myPercentageStyle);
        myPoiCell.setCellValue(percentage);
      }

      public void setDate(Date date) {
        if (date == null) {
          clearCell();
        } else {
          // The date is converted in the current user's time zone. The column is also flagged so
          // that finish widens it.
          myPoiCell.setCellValue(StructureDateTimeService.toLocalDate(date, myContext.getCurrentUserZoneId()));
          PoiColumn.this.myIsDateColumn = true;
        }
      }

      public void setDatetime(Date date) {
        if (date == null) {
          clearCell();
        } else {
          myPoiCell.setCellValue(StructureDateTimeService.toLocalDateTime(date, myContext.getCurrentUserZoneId()));
          PoiColumn.this.myIsDateColumn = true;
        }
      }

      public void setDuration(Long duration) {
        if (duration == null) {
          clearCell();
        } else {
          // Divides by the number of seconds in a day, so 5400 becomes 0.0625 and 86400 becomes
          // 1.0.
          myPoiCell.setCellValue(duration.doubleValue() / (24 * 3600d));
        }
      }

      private void clearCell() {
        // Blanking the cell drops its value but leaves the cell and its style in place.
        myPoiCell.setCellType(CellType.BLANK);
      }
    }
  }
}
