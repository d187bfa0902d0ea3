/*
 * Renders an exported forest as an HTML table for printing. createHtmlColumns wraps each renderer
 * held by the base exporter in an HtmlColumn, and it must run before any row is produced.
 * getHeaderRowHtml asks each renderer to configure its column, which fills that column's header
 * cell. getDataRowHtml asks each renderer to fill the column's data cell for one row. Row-level
 * CSS classes from all cells are merged onto the tr. The row builder, the class set and every cell
 * are reused scratch state, cleared and overwritten on each call, so each returned string reflects
 * only the latest call.
 */
package com.almworks.jira.structure.export.printable;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.export.printable.PrintableColumn;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.export.ForestExporter;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrintableExporter extends ForestExporter<PrintableCell, PrintableColumn> {
  private static final int MAX_PRINTABLE_ROWS = 20000;
  /**
   * Width in em of a full progress bar: a percentage of 1.0 maps to 10em and 0.5 to 5em.
   */
  private static final double FULL_PROGRESS_SIZE_EM = 10;

  private final DateTimeFormatterFactory myFormatterFactory;
  private final FormatHelper myFormatHelper;
  /**
   * Stays null until createHtmlColumns runs; the header and row methods iterate it, so that call
   * has to come first.
   */
  private List<HtmlColumn> myColumns;
  /**
   * Both formatters are built on first use for the context user and then cached for the exporter's
   * lifetime.
   */
  private DateTimeFormatter myDateFormatter;
  private DateTimeFormatter myDateTimeFormatter;
  /**
   * Scratch set shared by header and data rows; insertion order is kept and duplicate class names
   * from several columns collapse to one.
   */
  private final Set<String> myRowClasses = new LinkedHashSet<>();
  private final StringBuilder myString = new StringBuilder();

  public PrintableExporter(StructurePluginHelper pluginHelper, StructureViewManager viewManager,
    ExtensionService extensionService,
    IssueManager issueManager, DateTimeFormatterFactory formatterFactory,
    StructureAttributeService attributeService, ForestService forestService, RowManager rowManager,
    ApplicationProperties applicationProperties, ForestAccessCache permissionsHelper,
    FormatHelper formatHelper)
  {
    super(pluginHelper, viewManager, extensionService, attributeService,
        issueManager, forestService, rowManager, applicationProperties, permissionsHelper);
    myFormatterFactory = formatterFactory;
    myFormatHelper = formatHelper;
  }

  @Override
  protected ExportFormat getExportFormat() {
    return ExportFormat.PRINTABLE;
  }

  @Override
  protected int getMaximumRows() {
    return MAX_PRINTABLE_ROWS;
  }

  @Override
  protected boolean isSkipCollapsed() {
    return true;
  }

  /**
   * Columns follow the order of myRenderers, so header cells and data cells line up position by
   * position.
   */
  public void createHtmlColumns() {
    myColumns = new ArrayList<HtmlColumn>();
    for (ExportRenderer renderer : myRenderers)
      myColumns.add(new HtmlColumn(renderer));
  }

  private DateTimeFormatter getDateTimeFormatter(DateTimeStyle style) {
    return myFormatterFactory.formatter().forUser(myContext.getUser()).withStyle(style);
  }

  private DateTimeFormatter getDateFormatter() {
    if (myDateFormatter == null)
      myDateFormatter = getDateTimeFormatter(DateTimeStyle.DATE);
    return myDateFormatter;
  }

  private DateTimeFormatter getDateTimeFormatter() {
    if (myDateTimeFormatter == null)
      myDateTimeFormatter = getDateTimeFormatter(DateTimeStyle.COMPLETE);
    return myDateTimeFormatter;
  }

  public boolean isForestOutdated() {
    return !myForestUpToDate;
  }

  public String getForestOutdatedWarning() {
    return myPluginHelper.getI18n().getText("s.export.forest-outdated");
  }

  public boolean isLoadedInconsistent() {
    return !myLoadedConsistent;
  }

  public String getInconsistentWarning() {
    return myPluginHelper.getI18n().getText("s.export.inconsistent");
  }

  @HtmlSafe
  public String getHeaderRowHtml() {
    // Configuration runs first because it clears each header cell and resets multiline, and the
    // renderer may then set header content, classes and column options.
    for (HtmlColumn column : myColumns)
      column.configure();
    myRowClasses.clear();
    for (HtmlColumn column : myColumns)
      myRowClasses.addAll(column.getHeaderRowClasses());
    myString.setLength(0);
    myString.append("<tr");
    if (!myRowClasses.isEmpty())
      myString.append(" class=\"").append(StringUtils.join(myRowClasses, " ")).append("\"");
    myString.append(">");
    for (HtmlColumn column : myColumns)
      myString.append(column.getHeaderCellHtml());
    myString.append("</tr>");
    return myString.toString();
  }

  @HtmlSafe
  public String getDataRowHtml(ExportRow row) {
    for (HtmlColumn column : myColumns)
      column.render(row);
    myRowClasses.clear();
    // The depth class always comes first because the set was just cleared; a row at depth 2 starts
    // with "d2", so every data tr has a class attribute.
    myRowClasses.add("d" + row.getDepth());
    for (HtmlColumn column : myColumns)
      myRowClasses.addAll(column.getDataRowClasses());
    myString.setLength(0);
    myString.append("<tr class=\"").append(StringUtils.join(myRowClasses, " ")).append("\">");
    for (HtmlColumn column : myColumns)
      myString.append(column.getDataCellHtml());
    myString.append("</tr>");
    return myString.toString();
  }

  private class HtmlColumn implements PrintableColumn {
    private final ExportRenderer myRenderer;

    private final HtmlCell myHeaderCell = new HtmlCell();
    private final HtmlCell myDataCell = new HtmlCell();

    private boolean myMultiline;
    private PercentageStyle myPercentageStyle;
    /**
     * A value of -1 means no rounding was requested, and configureFormat then keeps the locale's
     * default fraction digits.
     */
    private int myRounding = -1;
    private boolean myDurationAsCalendarTime;

    /**
     * The formats are cached after first use, so a rounding value set later is not applied to
     * them.
     */
    private NumberFormat myNumberFormat;
    private NumberFormat myPercentFormat;

    public HtmlColumn(ExportRenderer renderer) {
      myRenderer = renderer;
    }

    @Override
    @NotNull
    public PrintableCell getHeaderCell() {
      return myHeaderCell;
    }

    public void setMultiline(boolean multiline) {
      myMultiline = multiline;
    }

    public void setRounding(int decimalPlaces) {
      // A negative value is rejected here, which keeps -1 reserved as the "not set" marker.
      if (decimalPlaces < 0)
        throw new IllegalArgumentException("decimalPlaces must be non-negative");
      myRounding = decimalPlaces;
    }

    public void setPercentageStyle(PercentageStyle style) {
      myPercentageStyle = style;
    }

    public void setDurationAsCalendarTime(boolean durationAsCalendarTime) {
      myDurationAsCalendarTime = durationAsCalendarTime;
    }

    /**
     * Multiline goes back to false on each configuration, so a column wraps its data cells in nobr
     * unless the renderer sets multiline again.
     */
    void configure() {
      myHeaderCell.clear();
      myMultiline = false;
      configureColumnSafe(myRenderer, this);
    }

    Set<String> getHeaderRowClasses() {
      return myHeaderCell.myRowClasses;
    }

    String getHeaderCellHtml() {
      return myHeaderCell.createHtml("th", false);
    }
    
    /**
     * Clearing first stops the previous row's HTML and classes from carrying into this row when
     * the renderer sets nothing.
     */
    void render(ExportRow row) {
      myDataCell.clear();
      renderCellSafe(myRenderer, myDataCell, row);
    }

    Set<String> getDataRowClasses() {
      return myDataCell.myRowClasses;
    }

    String getDataCellHtml() {
      // Single-line columns wrap their content in a nobr div; multiline columns emit it bare.
      return myDataCell.createHtml("td", !myMultiline);
    }

    private NumberFormat getNumberFormat() {
      if (myNumberFormat == null)
        myNumberFormat = configureFormat(NumberFormat.getNumberInstance(myContext.getLocale()));
      return myNumberFormat;
    }

    private NumberFormat getPercentFormat() {
      if (myPercentFormat == null)
        myPercentFormat = configureFormat(NumberFormat.getPercentInstance(myContext.getLocale()));
      return myPercentFormat;
    }

    private NumberFormat configureFormat(NumberFormat format) {
      // Grouping is off, so 12345.6 prints without thousands separators; with rounding 1 and
      // HALF_UP, 2.25 prints as 2.3 and 2 prints as 2.0.
      format.setGroupingUsed(false);
      if (myRounding >= 0) {
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(myRounding);
        format.setMaximumFractionDigits(myRounding);
      }
      return format;
    }

    private class HtmlCell implements PrintableCell {
      private String myInnerHtml = "";
      private final Set<String> myClasses = new LinkedHashSet<String>();
      private final Set<String> myRowClasses = new LinkedHashSet<String>();

      @Override
      public void addClasses(String... classes) {
        addClassesTo(myClasses, classes);
      }

      public void addRowClasses(String... classes) {
        addClassesTo(myRowClasses, classes);
      }

      private void addClassesTo(Set<String> set, String... classes) {
        for (String cssClass : classes) {
          // Null and empty names are skipped, and each name is HTML-encoded before it lands in a
          // class attribute.
          if (StringUtils.isNotEmpty(cssClass))
            set.add(Util.htmlEncode(cssClass));
        }
      }

      public void setHtml(@Nullable String html) {
        // Null becomes an empty string, so createHtml never appends a null.
        myInnerHtml = html == null ? "" : html;
      }

      @Override
      public void setText(@Nullable String text) {
        // Plain text is HTML-encoded, so every text-based setter below yields escaped content.
        setHtml(text == null ? null : Util.htmlEncode(text));
      }

      @Override
      public void setNumber(@Nullable Number number) {
        setText(number == null ? null : getNumberFormat().format(number));
      }

      @Override
      public void setPercentage(@Nullable Double percentage) {
        if (percentage == null) {
          setHtml(null);
          return;
        }
        // The bar width is clamped to 0..10em: 0.45 gives 4.5em, 1.3 gives 10em and -0.2 gives
        // 0em.
        double em = Math.max(0, Math.min(FULL_PROGRESS_SIZE_EM, percentage * FULL_PROGRESS_SIZE_EM));
        // Text style formats the raw value without clamping, so 1.3 shows as 130%; the bar style
        // instead clamps the shown percent to 0..100%.
        if (myPercentageStyle == PercentageStyle.PERCENT_TEXT)
          setText(getPercentFormat().format(percentage));
        else {
          double percent = Math.max(0, Math.min(1, percentage));
          String percentageText = getPercentFormat().format(percent);
          // Locale.US keeps a dot as the decimal separator in the CSS width, for example 4.50em,
          // whatever the user's locale.
          setHtml(String.format(Locale.US, "<div class=\"pp\"><div class=\"pg\"><div style=\"border-left-width:%.2fem\"></div></div>%s</div>", em, percentageText));
        }
      }

      public void setDate(@Nullable Date date) {
        setText(date == null ? null : getDateFormatter().format(date));
      }

      public void setDatetime(@Nullable Date date) {
        setText(date == null ? null : getDateTimeFormatter().format(date));
      }

      public void setDuration(@Nullable Long duration) {
        // A null duration clears the cell like the other setters.
        if (duration == null) {
          setText(null);
          return;
        }
        String text;
        // The value is scaled by 1000 before either formatter sees it; the flag picks the static
        // calendar-time formatter over the per-user one.
        if (myDurationAsCalendarTime)
          text = FormatHelper.formatDurationAsCalendarTime(duration * 1000);
        else
          text = myFormatHelper.formatDurationForCurrentUser(duration * 1000);
        setText(text);
      }

      @Override
      public void setHyperlink(@Nullable String text, @Nullable String url) {
        // Without a URL the cell is left empty even when link text was given.
        if (url == null) {
          setText(null);
          return;
        }
        // Missing text falls back to showing the URL itself.
        if (text == null)
          text = url;
        try {
          // The URL object is built only to validate the string; one without a protocol, such as
          // "/browse/X", throws, and the text is shown without a link.
          new URL(url);
        } catch (MalformedURLException e) {
          setText(text);
          return;
        }

        StringBuilder sb = new StringBuilder();
        // Both the href and the visible text are HTML-encoded, so quotes or angle brackets in
        // either cannot break out of the markup.
        sb.append("<a href=\"").append(Util.htmlEncode(url)).append("\">").append(Util.htmlEncode(text)).append("</a>");
        setHtml(sb.toString());
      }

      /**
       * Resets content and both class sets together, so a reused cell starts every row or header
       * with nothing set.
       */
      void clear() {
        myInnerHtml = "";
        myClasses.clear();
        myRowClasses.clear();
      }

      /**
       * With tag "td", classes a and b, and nobr set, this yields <td class="a b"><div
       * class="nobr">…</div></td>; without classes the attribute is omitted.
       */
      String createHtml(String tagName, boolean nobr) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tagName);
        if (!myClasses.isEmpty())
          sb.append(" class=\"").append(StringUtils.join(myClasses, ' ')).append('"');
        sb.append('>');
        if (nobr)
          sb.append("<div class=\"nobr\">");
        sb.append(myInnerHtml);
        if (nobr)
          sb.append("</div>");
        sb.append("</").append(tagName).append('>');
        return sb.toString();
      }
    }
  }
}
