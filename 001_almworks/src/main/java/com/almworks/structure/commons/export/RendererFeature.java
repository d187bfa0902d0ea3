/*
 * Defines the pieces that FeatureBasedRenderer combines: column features that adjust an export
 * column, and cell features that fill a cell from a row's attribute values. Both base classes
 * check the runtime type of the column or cell against a class given at construction and skip
 * anything that doesn't match, so one feature list can serve general, printable and Excel exports.
 * Cell features register their attributes in prepare, which runs before rendering so the row can
 * supply those values, and they report through a boolean whether they filled the cell. The
 * General, Printable and Excel holders supply factory methods that build concrete features.
 */
package com.almworks.structure.commons.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportColumn;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.excel.ExcelColumn;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.export.printable.PrintableColumn;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A feature used by {@link FeatureBasedRenderer}, which combines several features together and activates them in a
 * defined order.
 */
public interface RendererFeature {
  /**
   * Provides a chance to require corresponding attributes.
   *
   * @param context context mostly used for {@link ExportRequestContext#requireAttribute(AttributeSpec)}
   */
  void prepare(ExportRequestContext context);

  /**
   * Classes nested in an interface are implicitly public and static, so these are created without
   * any enclosing instance.
   */
  public abstract class ColumnFeature<M extends ExportColumn> implements RendererFeature {
    private final Class<M> myColumnClass;

    protected ColumnFeature(Class<M> columnClass) {
      myColumnClass = columnClass;
    }

    /**
     * Final so the type check cannot be bypassed; a column of another type, or a null column since
     * isInstance returns false for null, is left unchanged.
     */
    public final void configure(ExportColumn column, ExportRenderContext context) {
      if (myColumnClass.isInstance(column)) {
        configure0(myColumnClass.cast(column), context);
      }
    }

    protected abstract void configure0(M column, ExportRenderContext context);

    /**
     * Column features read no row attributes, so by default they request nothing from the request
     * context.
     */
    @Override
    public void prepare(ExportRequestContext context) {
      // empty by default
    }
  }

  public abstract class GeneralColumnFeature extends ColumnFeature<ExportColumn> {
    protected GeneralColumnFeature() {
      super(ExportColumn.class);
    }
  }

  public abstract class PrintableColumnFeature extends ColumnFeature<PrintableColumn> {
    protected PrintableColumnFeature() {
      super(PrintableColumn.class);
    }
  }

  public abstract class ExcelColumnFeature extends ColumnFeature<ExcelColumn> {
    protected ExcelColumnFeature() {
      super(ExcelColumn.class);
    }
  }

  public abstract class CellFeature<C extends ExportCell> implements RendererFeature {
    private final Class<C> myCellClass;
    private final List<AttributeSpec<?>> myAttributes;

    /**
     * A null varargs array becomes an empty list, so prepare then requires nothing; otherwise the
     * attributes are copied, and later changes to the caller's array don't reach this list.
     */
    protected CellFeature(Class<C> cellClass, AttributeSpec<?>... attributes) {
      myCellClass = cellClass;
      myAttributes = attributes == null ? Collections.<AttributeSpec<?>>emptyList() :
        new ArrayList<AttributeSpec<?>>(Arrays.asList(attributes));
    }

    public final boolean render(ExportCell cell, ExportRow row, ExportRenderContext context) {
      // Short-circuits: when the cell is of another type, render0 is not called and false is
      // returned, which lets FeatureBasedRenderer try the next feature.
      return myCellClass.isInstance(cell) && render0(myCellClass.cast(cell), row, context);
    }

    /**
     * Each attribute given to the constructor is requested here, before rendering, so that row.get
     * can return its value later.
     */
    @Override
    public void prepare(ExportRequestContext context) {
      for (AttributeSpec<?> attribute : myAttributes) {
        context.requireAttribute(attribute);
      }
    }

    /**
     * Return true only when the cell was filled; false gives the next feature a chance.
     */
    protected abstract boolean render0(C cell, ExportRow row, ExportRenderContext context);
  }

  public abstract class GeneralCellFeature extends CellFeature<ExportCell> {
    protected GeneralCellFeature(AttributeSpec<?>... attributes) {
      super(ExportCell.class, attributes);
    }

    /**
     * value is milliseconds since the epoch, as java.util.Date expects.
     */
    protected static void setDateTime(ExportCell cell, long value) {
      cell.setDatetime(new Date(value));

    }

    protected static void setDate(ExportCell cell, long value) {
      cell.setDate(new Date(value));
    }

    /**
     * Integer division truncates: 1999 ms becomes 1 second, and anything under 1000 ms becomes 0.
     */
    protected static void setDurationMillis(ExportCell cell, long millis) {
      cell.setDuration(millis / 1000); // duration is set in seconds
    }

  }

  public class DurationCellFeature extends GeneralCellFeature {
    private final AttributeSpec<Long> myAttributeSpec;

    protected DurationCellFeature(AttributeSpec<Long> attributeSpec) {
      super(attributeSpec);
      myAttributeSpec = attributeSpec;
    }

    @Override
    protected final boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
      // The attribute holds milliseconds, which setDurationMillis converts to seconds; a missing
      // value returns false so another feature can fill the cell.
      Long duration = row.get(myAttributeSpec);
      if (duration != null) {
        setDurationMillis(cell, duration);
        return true;
      }
      return false;
    }
  }

  public class DateTimeCellFeature extends GeneralCellFeature {
    private final AttributeSpec<Long> myAttribute;
    private final boolean myDatetime;

    protected DateTimeCellFeature(AttributeSpec<Long> attribute, boolean datetime) {
      super(attribute);
      myAttribute = attribute;
      myDatetime = datetime;
    }

    @Override
    protected final boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
      Long value = row.get(myAttribute);
      if (value != null) {
        // The flag chosen at construction decides whether the cell gets a date with time of day or
        // only a date; both read the same millisecond value.
        if (myDatetime) {
          setDateTime(cell, value);
        } else {
          setDate(cell, value);
        }
        return true;
      }
      return false;
    }
  }

  public abstract class PrintableCellFeature extends CellFeature<PrintableCell> {
    protected PrintableCellFeature(AttributeSpec<?>... attributes) {
      super(PrintableCell.class, attributes);
    }
  }

  public abstract class ExcelCellFeature extends CellFeature<ExcelCell> {
    protected ExcelCellFeature(AttributeSpec<?>... attributes) {
      super(ExcelCell.class, attributes);
    }
  }

  /**
   * Factories for features that bind to ExportColumn and ExportCell, so their type check accepts
   * every export format.
   */
  public static class General {
    public static ColumnFeature<ExportColumn> name(final String colName, final String fieldName,
                                                   final String i18nKey) {
      return new GeneralColumnFeature() {
        @Override
        protected void configure0(ExportColumn column, ExportRenderContext context) {
          column.getHeaderCell().setText(getName(context));
        }

        // Priority: an explicit column name wins; otherwise the i18n key is resolved, with the
        // field name as its argument when there is one; otherwise the field name, which may itself
        // be null. For example, colName null, i18nKey "k" and fieldName "Status" give getText("k",
        // "Status").
        private String getName(ExportRenderContext context) {
          if (StringUtils.isNotEmpty(colName)) {
            return colName;
          } else if (StringUtils.isNotEmpty(i18nKey)) {
            if (StringUtils.isNotEmpty(fieldName)) {
              return context.getI18nHelper().getText(i18nKey, fieldName);
            } else {
              return context.getI18nHelper().getText(i18nKey);
            }
          } else {
            return fieldName;
          }
        }
      };
    }

    public static ColumnFeature<ExportColumn> name(final String name) {
      return name(name, null, null);
    }

    /**
     * The field's id stands in when its name is empty; a null columnSpec or field just leaves that
     * input null.
     */
    public static ColumnFeature<ExportColumn> name(ViewSpecification.Column columnSpec, Field field, String i18nKey) {
      String fieldName = null;
      if (field != null) {
        fieldName = field.getName();
        if (StringUtils.isEmpty(fieldName)) {
          fieldName = field.getId();
        }
      }
      return name(columnSpec == null ? null : columnSpec.getName(), fieldName, i18nKey);
    }

    public static ColumnFeature<ExportColumn> name(final ViewSpecification.Column columnSpec, Field field) {
      return name(columnSpec, field, null);
    }

    public static ColumnFeature<ExportColumn> name(final ColumnLayoutItem item) {
      // The cast selects the three-String overload, so the header comes only from the item's
      // heading key; item must not be null.
      return name((String) null, null, item.getColumnHeadingKey());
    }

    public static ColumnFeature<ExportColumn> name(ViewSpecification.Column columnSpec, final String defaultName) {
      // Unlike the other overloads, columnSpec must be non-null here; an empty or null column name
      // falls back to defaultName.
      String colName = columnSpec.getName();
      return name(StringUtils.isNotEmpty(colName) ? colName : defaultName);
    }

    public static ColumnFeature<ExportColumn> rounding(final int decimalPlaces) {
      return new GeneralColumnFeature() {
        @Override
        protected void configure0(ExportColumn column, ExportRenderContext context) {
          column.setRounding(decimalPlaces);
        }
      };
    }

    public static CellFeature<ExportCell> text(final AttributeSpec<String> attribute) {
      return new GeneralCellFeature(attribute) {
        @Override
        protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
          String value = row.get(attribute);
          // Only null counts as missing: an empty string is still written and reported as
          // rendered.
          if (value == null) {
            return false;
          }
          cell.setText(value);
          return true;
        }
      };
    }

    public static CellFeature<ExportCell> number(final AttributeSpec<Number> attribute) {
      return new GeneralCellFeature(attribute) {
        @Override
        protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
          Number value = row.get(attribute);
          if (value == null) {
            return false;
          }
          cell.setNumber(value);
          return true;
        }
      };
    }

    public static CellFeature<ExportCell> percentage(final AttributeSpec<Number> progressAttribute) {
      return new GeneralCellFeature(progressAttribute) {
        @Override
        protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
          Number value = row.get(progressAttribute);
          if (value != null) {
            // The number is passed through as a double with no scaling, so 0.25 stays 0.25 and 25
            // stays 25.
            double progress = value.doubleValue();
            cell.setPercentage(progress);
            return true;
          }
          return false;
        }
      };
    }

    public static CellFeature<ExportCell> duration(AttributeSpec<Long> attributeSpec) {
      return new DurationCellFeature(attributeSpec);
    }

    public static CellFeature<ExportCell> date(AttributeSpec<Long> attributeSpec) {
      return new DateTimeCellFeature(attributeSpec, false);
    }

    public static CellFeature<ExportCell> datetime(AttributeSpec<Long> attributeSpec) {
      return new DateTimeCellFeature(attributeSpec, true);
    }
  }

  /**
   * Factories that act only on printable columns and cells; for other export formats their type
   * check skips them.
   */
  public static class Printable {
    public static ColumnFeature<PrintableColumn> headerClasses(final String... classes) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ExportRenderContext context) {
          column.getHeaderCell().addClasses(classes);
        }
      };
    }

    public static ColumnFeature<PrintableColumn> multiline(final boolean multiline) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ExportRenderContext context) {
          column.setMultiline(multiline);
        }
      };
    }

    public static CellFeature<PrintableCell> html(final AttributeSpec<String> attribute) {
      return new PrintableCellFeature(attribute) {
        @Override
        protected boolean render0(PrintableCell cell, ExportRow row, ExportRenderContext context) {
          String html = row.get(attribute);
          if (html == null) {
            return false;
          }
          cell.setHtml(html);
          return true;
        }
      };
    }

    public static PrintableCellFeature htmlConcat(final Collection<AttributeSpec<String>> attributes,
                                                  final String... cssClasses)
    {
      // The collection is turned into an array here only to register the attributes for prepare;
      // rendering iterates the collection itself.
      return new PrintableCellFeature(attributes.toArray(new AttributeSpec[attributes.size()])) {
        @Override
        protected boolean render0(PrintableCell cell, ExportRow row, ExportRenderContext context) {
          // Parts are appended in collection order with no separator, and null or empty values are
          // skipped, so "a", null, "b" gives "ab".
          StringBuilder htmlBuilder = new StringBuilder();
          for (AttributeSpec<String> attribute : attributes) {
            String html = row.get(attribute);
            if (StringUtils.isNotEmpty(html)) {
              htmlBuilder.append(html);
            }
          }
          cell.setHtml(htmlBuilder.toString());
          cell.addClasses(cssClasses);
          // Always true, even when every part was empty and the cell got an empty string, so cell
          // features after this one never run for printable cells.
          return true;
        }
      };
    }

    public static ColumnFeature<PrintableColumn> percentageStyle(final PercentageStyle style) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ExportRenderContext context) {
          column.setPercentageStyle(style);
        }
      };
    }

    public static ColumnFeature<PrintableColumn> durationAsCalendarTime(final boolean value) {
      return new PrintableColumnFeature() {
        @Override
        protected void configure0(PrintableColumn column, ExportRenderContext context) {
          column.setDurationAsCalendarTime(value);
        }
      };
    }
  }

  /**
   * Factories that act only on Excel columns and cells.
   */
  public static class Excel {
    public static final String EXCEL_KEY = "excel";

    public static ColumnFeature<ExcelColumn> columnStyle(final ExcelStyle style) {
      return new ExcelColumnFeature() {
        @Override
        protected void configure0(ExcelColumn column, ExportRenderContext context) {
          column.setDefaultStyle(style);
        }
      };
    }

    public static ColumnFeature<ExcelColumn> headerStyle(final ExcelStyle style) {
      return new ExcelColumnFeature() {
        @Override
        protected void configure0(ExcelColumn column, ExportRenderContext context) {
          column.getHeaderCell().setStyle(style);
        }
      };
    }

    public static ColumnFeature<ExcelColumn> rightAligned() {
      // Only the header cell gets the right-aligned style; body cells keep whatever default style
      // the column has.
      return headerStyle(ExcelStyle.HEADER_RIGHT_ALIGNED);
    }

    public static CellFeature<ExcelCell> richText(AttributeSpec<String> spec) {
      // The derived spec asks for HTML with the excel parameter set, and the same object is both
      // registered in prepare and read in render0, so the value read is the one that was
      // requested.
      final AttributeSpec<String> attribute = spec.as(ValueFormat.HTML).withParam(EXCEL_KEY, true);
      return new ExcelCellFeature(attribute) {
        @Override
        protected boolean render0(ExcelCell cell, ExportRow row, ExportRenderContext context) {
          String html = row.get(attribute);
          if (html == null) {
            return false;
          }
          // The cell turns the HTML into rich text; a null value instead returns false and lets
          // the next feature try.
          cell.setRichTextFromHtml(html);
          return true;
        }
      };
    }
  }

}
