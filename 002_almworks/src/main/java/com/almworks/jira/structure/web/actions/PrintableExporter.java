/*
 * Renders a structure export as HTML table rows for a printable page, on top of StructureExporter
 * with a 20000-row cap and collapsed rows skipped. prepareExport wraps each renderer in an
 * HtmlColumn. After that, getHeaderRowHtml and then getDataRowHtml for each row reuse those
 * columns, and each column clears and refills its one header cell or one data cell on every call.
 * Renderers fill cells through the PrintableCell setters, which escape text and format numbers,
 * dates, durations and percentages with formatters built lazily for the context user and locale.
 * The row builders share one StringBuilder and one row-class set.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.aggregate.AggregateCalculator;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.api.column.printable.PercentageStyle;
import com.almworks.jira.structure.api.column.printable.PrintableCell;
import com.almworks.jira.structure.api.column.printable.PrintableColumn;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureSearchService;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.export.StructureExporter;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrintableExporter extends StructureExporter<PrintableCell, PrintableColumn> {
  private static final int MAX_PRINTABLE_ROWS = 20000;
  // this is the em-size for the width of the "percentage progress bar" inside the printable, when we want to show 100% done
  private static final double FULL_PROGRESS_SIZE_EM = 10.0;

  private final DateTimeFormatterFactory myFormatterFactory;
  /**
   * Row-level CSS classes collected from every column for the row being built; the
   * insertion-ordered set lists a class named by several columns once, in column order.
   */
  private final Set<String> myRowClasses = new LinkedHashSet<String>();
  /**
   * Null until prepareExport runs, so prepareExport must come before either row builder.
   */
  private List<HtmlColumn> myColumns;
  /**
   * Shared by both row builders and reset with setLength(0) at the start of each; strings already
   * returned are unaffected.
   */
  private final StringBuilder myString = new StringBuilder();
  private DateTimeFormatter myDateFormatter;
  private DateTimeFormatter myDateTimeFormatter;
  private NumberFormat myNumberFormat;
  private JiraDurationUtils myJiraDurationUtils;

  public PrintableExporter(StructurePluginHelper helper, StructureManager manager, StructureViewManager viewManager,
    StructureSearchService search, ExtensionService extensions, AggregateCalculator calculator, IssueManager issueManager,
    DateTimeFormatterFactory dateTimeFormatterFactory)
  {
    super(helper, manager, viewManager, search, extensions, calculator, issueManager);
    myFormatterFactory = dateTimeFormatterFactory;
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

  @Override
  public void prepareExport() {
    super.prepareExport();

    // One column per renderer, in renderer order, which fixes the cell order of every header and
    // data row.
    myColumns = new ArrayList<HtmlColumn>();
    for (ExportRenderer renderer : myRenderers) {
      myColumns.add(new HtmlColumn(renderer));
    }
  }

  private DateTimeFormatter getDateFormatter() {
    // Built once for the context user and cached; DATE style here for date-only cells, while
    // getDateTimeFormatter uses COMPLETE.
    if (myDateFormatter == null)
      myDateFormatter = myFormatterFactory.formatter().forUser(myContext.getUser()).withStyle(DateTimeStyle.DATE);
    return myDateFormatter;
  }

  private DateTimeFormatter getDateTimeFormatter() {
    if (myDateTimeFormatter == null)
      myDateTimeFormatter = myFormatterFactory.formatter().forUser(myContext.getUser()).withStyle(DateTimeStyle.COMPLETE);
    return myDateTimeFormatter;
  }

  private NumberFormat getNumberFormat() {
    if (myNumberFormat == null)
      myNumberFormat = NumberFormat.getNumberInstance(myContext.getLocale());
    return myNumberFormat;
  }

  private JiraDurationUtils getJiraDurationUtils() {
    if (myJiraDurationUtils == null)
      myJiraDurationUtils = (JiraDurationUtils) ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
    return myJiraDurationUtils;
  }

  @HtmlSafe
  public String getHeaderRowHtml() {
    // Every column is reconfigured before its header is read: configure clears the header cell and
    // lets the renderer set header content, classes, multiline and percentage style, which later
    // data rows depend on.
    for (HtmlColumn col : myColumns) {
      col.configure();
    }
    myRowClasses.clear();
    for (HtmlColumn col : myColumns) {
      myRowClasses.addAll(col.getHeaderRowClasses());
    }
    myString.setLength(0);
    myString.append("<tr");
    // With no requested classes the row is a bare <tr> with no class attribute.
    if (!myRowClasses.isEmpty()) {
      myString.append(" class=\"").append(StringUtils.join(myRowClasses, " ")).append("\"");
    }
    myString.append(">");
    for (HtmlColumn col : myColumns) {
      myString.append(col.getHeaderCellHtml());
    }
    myString.append("</tr>");
    return myString.toString();
  }

  @HtmlSafe
  public String getDataRowHtml(IssueRow row) {
    for (HtmlColumn col : myColumns) {
      col.render(row);
    }
    myRowClasses.clear();
    // The depth class always comes first, so the class attribute is always written; a row at depth
    // 2 gets "d2" followed by the column classes.
    myRowClasses.add("d" + row.getDepth());
    for (HtmlColumn col : myColumns) {
      myRowClasses.addAll(col.getDataRowClasses());
    }
    myString.setLength(0);
    myString.append("<tr class=\"").append(StringUtils.join(myRowClasses, " ")).append("\">");
    for (HtmlColumn col : myColumns) {
      myString.append(col.getDataCellHtml());
    }
    myString.append("</tr>");
    return myString.toString();
  }

  /**
   * Adapter between one ExportRenderer and the HTML output; the renderer sees it as a
   * PrintableColumn during configure and writes each row into its single reused data cell.
   */
  private class HtmlColumn implements PrintableColumn {
    private final ExportRenderer myRenderer;
    private final HtmlCell myHeaderCell;
    private final HtmlCell myDataCell;
    private boolean myMultiline;
    /**
     * Null unless the renderer sets it during configure; setPercentage then draws a progress bar.
     */
    private PercentageStyle myPercentageStyle;

    public HtmlColumn(ExportRenderer renderer) {
      myHeaderCell = new HtmlCell();
      myDataCell = new HtmlCell();
      myRenderer = renderer;
    }

    @NotNull
    public PrintableCell getHeaderCell() {
      return myHeaderCell;
    }

    public void setMultiline(boolean multiline) {
      myMultiline = multiline;
    }

    public void setPercentageStyle(PercentageStyle percentageStyle) {
      myPercentageStyle = percentageStyle;
    }

    void configure() {
      myHeaderCell.clear();
      // Reset before each configure so a renderer that never calls setMultiline gets single-line,
      // nobr-wrapped data cells.
      myMultiline = false;
      configureColumnSafe(myRenderer, this);
    }

    Set<String> getHeaderRowClasses() {
      return myHeaderCell.myRowClasses;
    }

    String getHeaderCellHtml() {
      return myHeaderCell.createHtml("th", false);
    }

    void render(IssueRow row) {
      myDataCell.clear();
      renderCellSafe(myRenderer, myDataCell, row);
    }

    Set<String> getDataRowClasses() {
      return myDataCell.myRowClasses;
    }
    
    String getDataCellHtml() {
      return myDataCell.createHtml("td", !myMultiline);
    }

    /**
     * Holds inner HTML plus cell and row CSS classes; each setter replaces the inner HTML rather
     * than appending, so the last call wins.
     */
    private class HtmlCell implements PrintableCell {
      private String myInnerHtml = "";
      private final Set<String> myClasses = new LinkedHashSet<String>();
      private final Set<String> myRowClasses = new LinkedHashSet<String>();

      public void addClasses(String... classes) {
        addClassesTo(myClasses, classes);
      }

      public void addRowClasses(String... classes) {
        addClassesTo(myRowClasses, classes);
      }

      private void addClassesTo(Set<String> set, String... classes) {
        for (String cssClass : classes) {
          // Null or empty class names are dropped; the rest are HTML-encoded because they end up
          // inside a class attribute.
          if (StringUtils.isNotEmpty(cssClass)) {
            set.add(Util.htmlEncode(cssClass));
          }
        }
      }

      public void setHtml(@Nullable String html) {
        myInnerHtml = html == null ? "" : html;
      }

      public void setText(@Nullable String text) {
        // Plain text is HTML-encoded; null becomes an empty cell through setHtml.
        setHtml(text == null ? null : Util.htmlEncode(text));
      }

      public void setNumber(@Nullable Number value) {
        setText(value == null ? null : getNumberFormat().format(value));
      }

      public void setPercentage(@Nullable Double percentage) {
        if (percentage == null) {
          setHtml(null);
        } else {
          // The input is a fraction: 0.456 gives round(45.6)=46 percent and 4.56em; 1.3 clamps to
          // 100 and 10em, and -0.2 to 0 and 0em.
          int percent = Math.max(0, Math.min(100, (int) Math.round(percentage * 100))); // percentage inside [0;100]
          double em = Math.max(0, Math.min(10, percentage * FULL_PROGRESS_SIZE_EM)); // progress bar size inside [0, 10]em
          // Any other style, including null, renders the bar and the number beside it.
          if (myPercentageStyle == PercentageStyle.PERCENT_TEXT) {
            setText(String.format(Locale.US, "%d%%", percent));
          } else {
            setHtml(String.format(Locale.US,
              "<div class=\"pp\"><div class=\"pg\"><div style=\"border-left-width:%.2fem\"></div></div>%d%%</div>", em, percent));
          }
        }
      }

      public void setDate(@Nullable Date date) {
        setText(date == null ? null : getDateFormatter().format(date));
      }

      public void setDatetime(@Nullable Date datetime) {
        setText(datetime == null ? null : getDateTimeFormatter().format(datetime));
      }

      public void setDuration(@Nullable Long duration) {
        setText(duration == null ? null : getJiraDurationUtils().getFormattedDuration(duration, myContext.getLocale()));
      }

      public void setHyperlink(@Nullable String text, @Nullable String url) {
        // Without a URL the cell is empty, even if text was given.
        if (url == null) {
          setText(null);
          return;
        }
        // Missing link text falls back to showing the URL itself.
        if (text == null) {
          text = url;
        }
        try {
          // Parsed only to check it; a malformed URL, such as one with no scheme, is shown as
          // plain text instead of a link.
          new URL(url);
        } catch (MalformedURLException e) {
          setText(text);
          return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"").append(Util.htmlEncode(url)).append("\">").append(Util.htmlEncode(text)).append("</a>");
        setHtml(sb.toString());
      }

      void clear() {
        myInnerHtml = "";
        myClasses.clear();
        myRowClasses.clear();
      }

      /**
       * With class "x", inner "a" and nobr true, createHtml("td", true) yields <td class="x"><div
       * class="nobr">a</div></td>.
       */
      String createHtml(String tagName, boolean nobr) {
        StringBuilder sb = new StringBuilder();

        sb.append('<').append(tagName);
        if (!myClasses.isEmpty()) {
          sb.append(" class=\"").append(StringUtils.join(myClasses, ' ')).append('"');
        }
        sb.append('>');

        if (nobr) {
          sb.append("<div class=\"nobr\">");
        }

        sb.append(myInnerHtml);

        if (nobr) {
          sb.append("</div>");
        }

        sb.append("</").append(tagName).append('>');

        return sb.toString();
      }
    }
  }
}
