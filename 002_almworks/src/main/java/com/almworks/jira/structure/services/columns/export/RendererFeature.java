/*
 * Defines composable pieces of export rendering. Column features set up headers and column-wide
 * styles, while cell features fill one cell per issue row and report whether they wrote a value.
 * Each feature names the column or cell class it targets and does nothing, or reports false, for
 * other classes, so one feature list can serve printable, Excel and generic export alike. Typed
 * number, duration, date and datetime bases fix how a fetched value is written and leave
 * subclasses to supply the value. The General, Printable and Excel holders offer factory methods
 * that return ready anonymous features.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.excel.ExcelCell;
import com.almworks.jira.structure.api.column.excel.ExcelColumn;
import com.almworks.jira.structure.api.column.excel.ExcelStyle;
import com.almworks.jira.structure.api.column.export.ExportCell;
import com.almworks.jira.structure.api.column.export.ExportColumn;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.api.column.printable.PercentageStyle;
import com.almworks.jira.structure.api.column.printable.PrintableCell;
import com.almworks.jira.structure.api.column.printable.PrintableColumn;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public interface RendererFeature {
  /**
   * A column-level feature limited to columns of type M; configure0 receives the column already
   * cast to that type.
   */
  abstract class ColumnFeature<M extends ExportColumn> implements RendererFeature {
    private final Class<M> myColumnClass;

    protected ColumnFeature(Class<M> columnClass) {
      myColumnClass = columnClass;
    }

    /**
     * A column of another class is skipped without error. For example, an Excel header style given
     * a PrintableColumn does nothing.
     */
    public final void configure(ExportColumn column, ColumnRenderContext context) {
      if (myColumnClass.isInstance(column))
        configure0(myColumnClass.cast(column), context);
    }

    protected abstract void configure0(M column, ColumnRenderContext context);
  }

  abstract class CellFeature<C extends ExportCell> implements RendererFeature {
    private final Class<C> myCellClass;

    protected CellFeature(Class<C> cellClass) {
      myCellClass = cellClass;
    }

    /**
     * Returns false without calling render0 when the cell is not a C or the row has no issue, so
     * render0 implementations can rely on a typed cell and a non-null issue. Otherwise the result
     * is whatever render0 reports.
     */
    public final boolean render(ExportCell cell, IssueRow row, ColumnRenderContext context) {
      return myCellClass.isInstance(cell) && row.getIssue() != null && render0(myCellClass.cast(cell), row, context);
    }

    protected abstract boolean render0(C cell, IssueRow row, ColumnRenderContext context);
  }

  abstract class GeneralColumnFeature extends ColumnFeature<ExportColumn> {
    protected GeneralColumnFeature() {
      super(ExportColumn.class);
    }
  }

  abstract class GeneralCellFeature extends CellFeature<ExportCell> {
    protected GeneralCellFeature() {
      super(ExportCell.class);
    }
  }

  abstract class PrintableColumnFeature extends ColumnFeature<PrintableColumn> {
    protected PrintableColumnFeature() {
      super(PrintableColumn.class);
    }
  }

  abstract class PrintableCellFeature extends CellFeature<PrintableCell> {
    protected PrintableCellFeature() {
      super(PrintableCell.class);
    }
  }

  abstract class ExcelColumnFeature extends ColumnFeature<ExcelColumn> {
    protected ExcelColumnFeature() {
      super(ExcelColumn.class);
    }
  }

  abstract class ExcelCellFeature extends CellFeature<ExcelCell> {
    protected ExcelCellFeature() {
      super(ExcelCell.class);
    }
  }

  /**
   * Writes the fetched value only when it is a Number. A null value or any other type, such as a
   * String from a custom field, leaves the cell unset and returns false.
   */
  abstract class NumberCellFeature extends GeneralCellFeature {
    @Override
    protected final boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
      Object n = getNumber(row, context);
      if (n instanceof Number) {
        cell.setNumber((Number) n);
        return true;
      }
      return false;
    }

    protected abstract Object getNumber(IssueRow row, ColumnRenderContext context);
  }

  abstract class DurationCellFeature extends GeneralCellFeature {
    @Override
    protected final boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
      Long duration = getDuration(row, context);
      // Only a positive duration is written: null, 0 and negative values all return false, so a
      // zero duration yields an unrendered cell rather than a 0.
      if (duration != null && duration > 0) {
        cell.setDuration(duration);
        return true;
      }
      return false;
    }

    protected abstract Long getDuration(IssueRow row, ColumnRenderContext context);
  }

  /**
   * The date and datetime bases differ only in the setter they call. Both accept any
   * java.util.Date, including subclasses, and reject every other value.
   */
  abstract class DateCellFeature extends GeneralCellFeature {
    @Override
    protected final boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
      Object d = getDate(row, context);
      if (d instanceof Date) {
        cell.setDate((Date) d);
        return true;
      }
      return false;
    }

    protected abstract Object getDate(IssueRow row, ColumnRenderContext context);
  }

  abstract class DatetimeCellFeature extends GeneralCellFeature {
    @Override
    protected final boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
      Object d = getDatetime(row, context);
      if (d instanceof Date) {
        cell.setDatetime((Date) d);
        return true;
      }
      return false;
    }

    protected abstract Object getDatetime(IssueRow row, ColumnRenderContext context);
  }

  class General {
    /**
     * Resolves the header name in this order. A non-empty column name wins; otherwise a non-empty
     * i18n key is looked up, with the field name as its argument when that is non-empty; otherwise
     * the field name itself is used, which may be null. Example: colName "", fieldName "Priority"
     * and key "k" give getText("k", "Priority").
     */
    public static ColumnFeature<ExportColumn> name(final String colName, final String fieldName, final String i18nKey) {
      return new GeneralColumnFeature() {
        @Override
        protected void configure0(ExportColumn column, ColumnRenderContext context) {
          column.getHeaderCell().setText(getName(context));
        }

        private String getName(ColumnRenderContext context) {
          if (StringUtils.isNotEmpty(colName))
            return colName;
          if (StringUtils.isNotEmpty(i18nKey)) {
            if (StringUtils.isNotEmpty(fieldName))
              return context.getI18nHelper().getText(i18nKey, fieldName);
            return context.getI18nHelper().getText(i18nKey);
          }
          return fieldName;
        }
      };
    }

    public static RendererFeature.ColumnFeature<ExportColumn> name(String name) {
      return name(name, null, null);
    }

    /**
     * The field's name is used when non-empty, otherwise its id. A null field leaves only the
     * column name and the i18n key to choose from.
     */
    public static ColumnFeature<ExportColumn> name(ViewSpecification.Column columnSpec, Field field, String i18nKey) {
      String fieldName = null;
      if (field != null) {
        fieldName = field.getName();
        if (StringUtils.isEmpty(fieldName))
          fieldName = field.getId();
      }
      return name(columnSpec.getName(), fieldName, i18nKey);
    }

    public static ColumnFeature<ExportColumn> name(ViewSpecification.Column columnSpec, Field field) {
      return name(columnSpec, field, null);
    }

    /**
     * Passes the layout item's heading key as the i18n key, so the header text comes from
     * translating that key.
     */
    public static ColumnFeature<ExportColumn> name(ColumnLayoutItem layoutItem) {
      return name((String) null, (String) null, layoutItem.getColumnHeadingKey());
    }

    /**
     * Falls back to defaultName when the column name is null or empty; neither value is looked up
     * as an i18n key.
     */
    public static ColumnFeature<ExportColumn> name(ViewSpecification.Column columnSpec, String defaultName) {
      String columnName = columnSpec.getName();
      return name(StringUtils.isNotEmpty(columnName) ? columnName : defaultName);
    }

    public static CellFeature<ExportCell> number(final La<Issue, ? extends Number> function) {
      return new NumberCellFeature() {
        @Override
        protected Object getNumber(IssueRow row, ColumnRenderContext context) {
          return function.la(row.getIssue());
        }
      };
    }

    /**
     * The value is read by the row's issue id from the render context's prepared aggregates, not
     * computed here. A result that is not a Number leaves the cell empty.
     */
    public static CellFeature<ExportCell> number(final Aggregate<? extends Number> aggregate) {
      return new NumberCellFeature() {
        @Override
        protected Object getNumber(IssueRow row, ColumnRenderContext context) {
          return context.getPreparedAggregates().getValue(row.getIssueId(), aggregate);
        }
      };
    }

    /**
     * The custom field's value goes through the Number check, so a field whose value is not a
     * Number never renders.
     */
    public static CellFeature<ExportCell> number(final CustomField field) {
      return new NumberCellFeature() {
        @Override
        protected Object getNumber(IssueRow row, ColumnRenderContext context) {
          return field.getValue(row.getIssue());
        }
      };
    }

    /**
     * The cell is rendered only when the prepared result exists and carries a non-null progress
     * value; otherwise this returns false.
     */
    public static CellFeature<ExportCell> percentage(final Aggregate<? extends ProgressResult> aggregate) {
      return new GeneralCellFeature() {
        @Override
        protected boolean render0(ExportCell cell, IssueRow row, ColumnRenderContext context) {
          ProgressResult result = (ProgressResult) context.getPreparedAggregates().getValue(row.getIssueId(), aggregate);
          if (result == null || result.getProgress() == null)
            return false;
          cell.setPercentage(result.getProgress());
          return true;
        }
      };
    }

    /**
     * Reads the issue's long value by field id. Because of the positive-only check, an unset field
     * and a zero value both leave the cell unrendered.
     */
    public static CellFeature<ExportCell> duration(final String fieldId) {
      return new DurationCellFeature() {
        @Override
        protected Long getDuration(IssueRow row, ColumnRenderContext context) {
          return row.getIssue().getLong(fieldId);
        }
      };
    }

    public static CellFeature<ExportCell> duration(final Aggregate<Long> aggregate) {
      return new DurationCellFeature() {
        @Override
        protected Long getDuration(IssueRow row, ColumnRenderContext context) {
          return context.getPreparedAggregates().getValue(row.getIssueId(), aggregate);
        }
      };
    }

    /**
     * Jira's getTimestamp returns a Timestamp, which is a Date subclass, so it passes the Date
     * check; a null value means the cell is unrendered.
     */
    public static CellFeature<ExportCell> date(final String fieldId) {
      return new DateCellFeature() {
        @Override
        protected Object getDate(IssueRow row, ColumnRenderContext context) {
          return row.getIssue().getTimestamp(fieldId);
        }
      };
    }

    public static CellFeature<ExportCell> date(final CustomField field) {
      return new DateCellFeature() {
        @Override
        protected Object getDate(IssueRow row, ColumnRenderContext context) {
          return field.getValue(row.getIssue());
        }
      };
    }

    public static CellFeature<ExportCell> datetime(final CustomField field) {
      return new DatetimeCellFeature() {
        @Override
        protected Object getDatetime(IssueRow row, ColumnRenderContext context) {
          return field.getValue(row.getIssue());
        }
      };
    }
  }

  class Printable {
    public static ColumnFeature<PrintableColumn> headerClasses(final String... classes) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ColumnRenderContext context) {
          column.getHeaderCell().addClasses(classes);
        }
      };
    }

    public static ColumnFeature<PrintableColumn> multiline(final boolean multiline) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ColumnRenderContext context) {
          column.setMultiline(multiline);
        }
      };
    }

    /**
     * Always reports the cell as rendered, because the HTML is set whatever getHtmlSafe returns.
     * No extra render parameters are passed, unlike the Excel variant.
     */
    public static CellFeature<PrintableCell> html(final ColumnLayoutItem layoutItem) {
      return  new PrintableCellFeature() {
        @Override
        protected boolean render0(PrintableCell cell, IssueRow row, ColumnRenderContext context) {
          cell.setHtml(Util.getHtmlSafe(layoutItem, Collections.EMPTY_MAP, row.getIssue(),
                  ColumnUtils.getThrownExceptionKeys(context)));
          return true;
        }
      };
    }

    public static ColumnFeature<PrintableColumn> percentageStyle(final PercentageStyle style) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ColumnRenderContext context) {
          column.setPercentageStyle(style);
        }
      };
    }
  }

  class Excel {
    /**
     * One immutable map, built once, that every richText feature passes as its render parameters.
     */
    private static final Map EXCEL_RENDER_PARAMS =
      ImmutableMap.of("excel_view", Boolean.TRUE, "textOnly", Boolean.TRUE, "readOnly", Boolean.TRUE, "nolink", Boolean.TRUE);

    public static ColumnFeature<ExcelColumn> columnStyle(final ExcelStyle style) {
      return new ExcelColumnFeature() {
        @Override
        protected void configure0(ExcelColumn column, ColumnRenderContext context) {
          column.setDefaultStyle(style);
        }
      };
    }

    public static ColumnFeature<ExcelColumn> headerStyle(final ExcelStyle style) {
      return new ExcelColumnFeature() {
        @Override
        protected void configure0(ExcelColumn column, ColumnRenderContext context) {
          column.getHeaderCell().setStyle(style);
        }
      };
    }

    /**
     * Sets only the header cell's style, through headerStyle.
     */
    public static ColumnFeature<ExcelColumn> rightAligned() {
      return headerStyle(ExcelStyle.HEADER_RIGHT_ALIGNED);
    }

    /**
     * Uses the same HTML source as Printable.html, but renders it with EXCEL_RENDER_PARAMS and
     * converts it to rich text; it likewise always returns true.
     */
    public static CellFeature<ExcelCell> richText(final ColumnLayoutItem layoutItem) {
      return new ExcelCellFeature() {
        @Override
        protected boolean render0(ExcelCell cell, IssueRow row, ColumnRenderContext context) {
          cell.setRichTextFromHtml(Util.getHtmlSafe(layoutItem, EXCEL_RENDER_PARAMS, row.getIssue(),
                  ColumnUtils.getThrownExceptionKeys(context)));
          return true;
        }
      };
    }
  }
}
