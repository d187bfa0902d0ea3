/*
 * Builds export renderers for columns keyed "formula". It reads the formula, its variables and a
 * display format (from "displayFormat", else "numberFormat") from the column parameters, and wraps
 * the formula in an "expr" attribute. That attribute is nested in a "sum" attribute when aggregate
 * is "sum", or in a "wiki-render" attribute for the wiki type. The format type then picks a list
 * of renderer features, which are combined into one renderer. The nested FormulaFeature reads the
 * attribute per row and writes numbers through a type-specific cell setter, falling back to text
 * from a FormattedNumberVisitor.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.expr.value.FormattedNumberVisitor;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaColumnExportProvider implements ExportRendererProvider {
  private static final Logger logger = LoggerFactory.getLogger(FormulaColumnExportProvider.class);
  private static final String PARAM_AGGREGATE = "aggregate";
  private static final String PARAM_VARIABLES = "variables";
  private static final String PARAM_FORMULA = "formula";
  private static final String PARAM_DISPLAY_FORMAT = "displayFormat";
  private static final String PARAM_NUMBER_FORMAT = "numberFormat";
  /**
   * Length cap for a column name taken from the formula text, for example a 17-character formula
   * is cut to its first 15 characters.
   */
  private static final int MAX_DEFAULT_NAME = 15;

  private static final String NUMBER_FORMAT_STYLE = "style";
  public static final String NUMBER_FORMAT_ROUNDING = "rounding";

  private final FormatHelper myFormatHelper;

  public FormulaColumnExportProvider(FormatHelper formatHelper) {
    myFormatHelper = formatHelper;
  }

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    // Only "formula" columns are handled here; for any other key no renderer is produced.
    if (!"formula".equals(columnSpec.getKey())) {
      return null;
    }

    SpecParams params = new SpecParams(columnSpec.getParameters());
    String formula = getFormula(params);
    // A missing or empty formula yields no renderer rather than a column with an empty expression.
    if (formula == null) {
      return null;
    }
    SpecParams variables = params.getObject(PARAM_VARIABLES);
    SpecParams displayFormat = params.getObject(PARAM_DISPLAY_FORMAT);
    if (displayFormat == null) {
      // fall back to the alternative format parameter
      displayFormat = params.getObject(PARAM_NUMBER_FORMAT);
    }
    final String formatType = StructureUtil.nn(displayFormat == null ? null : displayFormat.getString("type"));
    boolean sum = "sum".equals(params.getString(PARAM_AGGREGATE));

    AttributeSpec<?> attribute;
    // In the sum branch the outer "sum" attribute wraps the per-row expression, and "distinct"
    // from the column parameters is passed through unchanged.
    if (sum) {
      // array results are summed up per row before aggregating
      AttributeSpec<String> exprAttribute = AttributeSpecBuilder.create("expr", ValueFormat.TEXT)
        .params()
        .set("formula", "WITH summable = (" + formula + "): IF summable.IS_ARRAY(): SUM(summable) ELSE summable")
        .object("variables").copyFrom(variables == null ? Collections.emptyMap() : variables.asImmutableMap()).build();
      // Example: type "duration" aggregates as DURATION, while "number", "percentage" or any other
      // type aggregates as NUMBER.
      ValueFormat<?> format = "duration".equals(formatType) ? ValueFormat.DURATION : ValueFormat.NUMBER;
      attribute = AttributeSpecBuilder.create("sum", format)
        .params()
          .setAttribute(exprAttribute.as(format))
          .set("distinct", params.getBoolean("distinct"))
          .build();
    } else {
      // Without aggregation the expression is used directly; only the "wiki" type wraps it so its
      // text result is turned into HTML.
      AttributeSpec<String> exprAttribute = AttributeSpecBuilder.create("expr", ValueFormat.TEXT)
        .params()
        .set("formula", formula)
        .object("variables").copyFrom(variables == null ? Collections.emptyMap() : variables.asImmutableMap()).build();
      if ("wiki".equals(formatType)) {
        attribute = AttributeSpecBuilder.create("wiki-render", ValueFormat.HTML).params().setAttribute(exprAttribute.as(ValueFormat.TEXT)).build();
      } else {
        attribute = exprAttribute;
      }
    }

    // Built from the same format object, which may be null; FormulaFeature handles a null visitor
    // by printing only String values.
    FormattedNumberVisitor formattedNumberVisitor = FormattedNumberVisitor.create(displayFormat, context, myFormatHelper);

    List<RendererFeature> features = new ArrayList<>();
    // The name feature is added first for every type, with a default taken from the formula text.
    features.add(RendererFeature.General.name(columnSpec, getDefaultName(params, context)));
    // Numeric types use a FormulaFeature so cells get typed values, while "wiki" and any other
    // type render HTML or plain text and allow multiple lines.
    switch (formatType) {
      case "number":
        features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DEFAULT));
        configureRounding(displayFormat, features);
        features.add(FormulaFeature.number(attribute.as(ValueFormat.ANY), formattedNumberVisitor));
        features.add(RendererFeature.Excel.rightAligned());
        break;
      case "percentage":
        features.add(RendererFeature.Excel.columnStyle(ExcelStyle.PERCENTAGE));
        features.add(RendererFeature.Printable.percentageStyle(PercentageStyle.PERCENT_TEXT));
        configureRounding(displayFormat, features);
        features.add(FormulaFeature.percentage(attribute.as(ValueFormat.ANY), formattedNumberVisitor));
        features.add(RendererFeature.Excel.rightAligned());
        break;
      case "datetime":
        // A "datetime" type is expected to come from a format object, which is read below without
        // a null check.
        assert displayFormat != null;
        // A summed date column is only logged; the renderer is still built with the summed
        // attribute.
        if (sum) {
          logger.warn("cannot export or calculate a sum of date/time values");
        }
        String style = displayFormat.getString(NUMBER_FORMAT_STYLE);
        // The style decides between a date-and-time column and a date-only column, with a matching
        // Excel style and cell setter.
        if (myFormatHelper.isTimeIncludedInStyle(style)) {
          features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DATETIME));
          features.add(FormulaFeature.datetime(attribute.as(ValueFormat.ANY), formattedNumberVisitor));
        } else {
          features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DATE));
          features.add(FormulaFeature.date(attribute.as(ValueFormat.ANY), formattedNumberVisitor));
        }
        features.add(RendererFeature.Excel.rightAligned());
        break;
      case "duration":
        features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DURATION));
        features.add(FormulaFeature.duration(attribute.as(ValueFormat.ANY), formattedNumberVisitor));
        features.add(RendererFeature.Excel.rightAligned());
        // Calendar-time display for durations is added only when a format exists and its workTime
        // flag is false.
        if (displayFormat != null && !displayFormat.getBoolean("workTime")) {
          features.add(RendererFeature.Printable.durationAsCalendarTime(true));
        }
        break;
      // The same HTML attribute feeds both printable HTML output and Excel rich text.
      case "wiki":
        features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DEFAULT));
        features.add(RendererFeature.Printable.html(attribute.as(ValueFormat.HTML)));
        features.add(RendererFeature.Excel.richText(attribute.as(ValueFormat.HTML)));
        features.add(RendererFeature.Printable.multiline(true));
        break;
      default:
        features.add(RendererFeature.Excel.columnStyle(ExcelStyle.DEFAULT));
        features.add(RendererFeature.General.text(attribute.as(ValueFormat.TEXT)));
        features.add(RendererFeature.Printable.multiline(true));
        break;
    }

    // Features are passed in the order they were added.
    return FeatureBasedRenderer.renderer(features.toArray(new RendererFeature[features.size()]));
  }

  /**
   * Adds a rounding feature only when the format has a "rounding" entry, clamped to 0..9: 12
   * becomes 9 and -3 becomes 0.
   */
  private void configureRounding(SpecParams displayFormat, List<RendererFeature> features) {
    if (displayFormat != null && displayFormat.has(NUMBER_FORMAT_ROUNDING)) {
      features.add(RendererFeature.General.rounding(Math.max(0, Math.min(9, displayFormat.getInt(NUMBER_FORMAT_ROUNDING)))));
    }
  }

  @Nullable
  private String getFormula(SpecParams params) {
    // An empty string is treated the same as an absent formula.
    String formula = params.getString(PARAM_FORMULA);
    return StringUtils.isEmpty(formula) ? null : formula;
  }

  /**
   * Derives a default column name from trimmed formula text: empty text gives the localized
   * generic name, and longer text is cut, for example "SUM(story_points)" becomes
   * "SUM(story_point".
   */
  private String getDefaultName(SpecParams params, ExportRequestContext context) {
    String formula = StructureUtil.nn(params.getString(PARAM_FORMULA)).trim();
    if (formula.isEmpty()) {
      return context.getI18n().getText("s.w.formula.column-type.name");
    } else if (formula.length() > MAX_DEFAULT_NAME) {
      return formula.substring(0, MAX_DEFAULT_NAME);
    } else {
      return formula;
    }
  }

  /**
   * Base for typed cell rendering; each factory below only chooses how a numeric value is written
   * to the cell.
   */
  private static abstract class FormulaFeature extends RendererFeature.GeneralCellFeature {
    private final AttributeSpec<?> myAttributeSpec;
    private final Function<Object, String> myPrinter;

    FormulaFeature(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      super(attributeSpec);
      myAttributeSpec = attributeSpec;
      // With no visitor only String values print; any other value gives null, so render0 reports
      // nothing rendered.
      myPrinter = formattedNumberVisitor == null ? o -> o instanceof String ? o.toString() : null :
            o -> ExtendedValueTools.accept(o, formattedNumberVisitor);
    }

    static FormulaFeature duration(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          // The value is written as a long, so any fractional part is dropped by longValue.
          setDurationMillis(cell, value.longValue());
        }
      };
    }
    static FormulaFeature percentage(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          cell.setPercentage(value.doubleValue());
        }
      };
    }

    static FormulaFeature number(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          cell.setNumber(value);
        }
      };
    }

    static FormulaFeature datetime(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          // Fractional parts are dropped by longValue before the date-time is set.
          setDateTime(cell, value.longValue());
        }
      };
    }
    static FormulaFeature date(AttributeSpec<?> attributeSpec, FormattedNumberVisitor formattedNumberVisitor) {
      return new FormulaFeature(attributeSpec, formattedNumberVisitor) {
        @Override
        void renderNumber(ExportCell cell, @NotNull Number value) {
          setDate(cell, value.longValue());
        }
      };
    }

    abstract void renderNumber(ExportCell cell, @NotNull Number value);

    @Override
    protected boolean render0(ExportCell cell, ExportRow row, ExportRenderContext context) {
      // Numbers go to the type-specific setter, a one-element list holding a Number is unwrapped
      // (a list holding 42 renders as 42), anything else is printed as text, and false means the
      // cell was left empty.
      Object value = row.get(myAttributeSpec);
      if (value instanceof Number) {
        renderNumber(cell, (Number) value);
        return true;
      } else if (isSingleNumberList(value)) {
        renderNumber(cell, ((Number) ((List) value).get(0)));
        return true;
      }
      String rendered = myPrinter.apply(value);
      if (rendered != null) {
        cell.setText(rendered);
        return true;
      }
      return false;
    }

    /**
     * True only for a list of exactly one element that is a Number; a list like [1, 2] falls
     * through to the text printer.
     */
    private boolean isSingleNumberList(Object value) {
      return value instanceof List && ((List) value).size() == 1 && ((List) value).get(0) instanceof Number;
    }
  }
}
