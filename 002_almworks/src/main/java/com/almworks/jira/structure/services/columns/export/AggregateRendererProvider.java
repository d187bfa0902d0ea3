/*
 * Builds export renderers for sum columns over a Jira field: either a "field" column whose
 * aggregate parameter is "sum", or a "timeAggregate" column. After it validates parameters and
 * resolves the field, it tries aggregate kinds in a fixed order: a time-sum aggregate, then a
 * long-sum aggregate for "field" columns only, then a numeric custom field sum. The chosen
 * aggregate is registered with the request context before the renderer is returned, and a field
 * that fits none of them ends in an exception.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.Aggregates;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.excel.ExcelStyle;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AggregateRendererProvider implements ExportRendererProvider {
  private final FieldManager myFieldManager;

  public AggregateRendererProvider(FieldManager fieldManager) {
    myFieldManager = fieldManager;
  }

  @Override
  @Nullable
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec,
    @NotNull ColumnRequestContext context) throws StructureColumnException
  {
    String key = columnSpec.getKey();
    if (!"field".equals(key) && !"timeAggregate".equals(key))
      return null;
    Map<String, Object> params = columnSpec.getParameters();
    // Only "field" columns carry the aggregate parameter. An empty one means a plain field column,
    // declined with null, and any value other than "sum" is an error.
    if ("field".equals(key)) {
      String aggrId = StructureUtil.getSingleParameter(params, "aggregate");
      if (StringUtils.isEmpty(aggrId))
        return null;
      if (!"sum".equals(aggrId))
        throw new StructureColumnException("unknown aggregate " + aggrId);
    }
    String fieldId = StructureUtil.getSingleParameter(params, "field");
    if (StringUtils.isEmpty(fieldId))
      throw new StructureColumnException("field parameter is required");
    final Field field = myFieldManager.getField(fieldId);
    if (field == null)
      throw new StructureColumnException("cannot find field " + fieldId);
    RendererFeature name = RendererFeature.General.name(columnSpec, field, "sw.column.opt.aggr.sum.colname");

    // Time-tracking fields are checked first and apply to both column keys, rendered as durations
    // with an Excel duration style. Each branch registers its aggregate with the context before it
    // builds the renderer that reads it.
    Aggregate<Long> ttSum = Aggregates.getTimeSumAggregate(fieldId);
    if (ttSum != null) {
      context.prepareAggregate(ttSum);
      return FeatureBasedRenderer.renderer(name, RendererFeature.General.duration(ttSum),
        RendererFeature.Excel.columnStyle(ExcelStyle.DURATION), RendererFeature.Excel.rightAligned());
    } else if ("field".equals(key)) {
      Aggregate<Long> vwSum = Aggregates.getLongSumAggregate(fieldId);
      if (vwSum != null) {
        context.prepareAggregate(vwSum);
        return FeatureBasedRenderer.renderer(name, RendererFeature.General.number(vwSum), RendererFeature.Excel.rightAligned());
      } else {
        // Non-time fields of a "timeAggregate" column skip this branch and reach the exception
        // below, as do fields that are neither long-summable nor numeric custom fields.
        if (ColumnUtils.isNumericCustomField(field)) {
          Aggregate<Double> cfSum = ColumnUtils.customFieldSum((CustomField) field);
          context.prepareAggregate(cfSum);
          return FeatureBasedRenderer.renderer(name, RendererFeature.General.number(cfSum), RendererFeature.Excel.rightAligned());
        }
      }
    }
    throw new StructureColumnException("field " + fieldId + " is not supported");
  }
}
