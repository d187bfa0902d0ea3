/*
 * Builds export renderers for Gantt columns of a view. A column is handled only when its key is
 * the Gantt key; its "field" parameter picks an attribute spec from a fixed map, and any gantt or
 * baseline reference parameters on the column are copied onto that spec. The progress field gets
 * one percentage renderer shared by all formats. Every other field goes to the subclass's abstract
 * getColumnRenderer, which picks the format-specific cell features. Each renderer gets a default
 * title made of two localized texts.
 */
package com.almworks.structure.gantt.attributes.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.attribute.ValueFormat.NUMBER;
import static com.almworks.jira.structure.api.export.printable.PercentageStyle.PERCENT_TEXT;
import static com.almworks.jira.structure.api.export.printable.PercentageStyle.PROGRESS_BAR;
import static com.almworks.structure.commons.export.FeatureBasedRenderer.renderer;
import static com.almworks.structure.commons.export.RendererFeature.Excel.columnStyle;
import static com.almworks.structure.commons.export.RendererFeature.Excel.rightAligned;
import static com.almworks.structure.commons.export.RendererFeature.General.percentage;
import static com.almworks.structure.commons.export.RendererFeature.Printable.percentageStyle;

public abstract class AbstractGanttRendererProvider implements ExportRendererProvider {
  /**
   * Only columns whose key equals this value are rendered here; any other column gets null.
   */
  private static final String GANTT_KEY = "com.almworks.structure.gantt";
  private static final String PARAMETER_DISPLAY_PERCENTS = "displayPercents";
  private static final String COLUMN_TITLE_I18N_PREFIX = "s.gantt.column.prefix";
  /**
   * The field value fills the %s, so field "gantt.start" looks up the key
   * "s.gantt.column.+gantt.start".
   */
  private static final String COLUMN_TITLE_I18N_KEY = "s.gantt.column.+%s";

  /**
   * Column parameter names that are copied onto the chosen attribute spec when present.
   */
  private static final String[] INCLUDE_TO_SPEC = {"ganttRef", "baselineRef"};

  /**
   * Maps the column's "field" parameter to the attribute to export; a field missing from this map
   * makes getColumnRenderer return null. The progress entry is keyed by its spec's own id, which
   * is also how it is detected later.
   */
  private static final Map<String, AttributeSpec<?>> GANTT_BAR_ATTRIBUTES_SPEC_MAP = ImmutableMap.<String, AttributeSpec<?>>builder().
      put("gantt.type", GanttAttributeSpecs.BAR_TYPE_SPEC).
      put("gantt.start", GanttAttributeSpecs.START_HTML_SPEC).
      put("gantt.finish", GanttAttributeSpecs.FINISH_HTML_SPEC).
      put("gantt.milestoneDate", GanttAttributeSpecs.MILESTONE_DATE_HTML_SPEC).
      put(GanttAttributeSpecs.PROGRESS_SPEC.getId(), GanttAttributeSpecs.PROGRESS_SPEC).
      put("gantt.criticalPath", GanttAttributeSpecs.CRITICAL_PATH_NUMBER_SPEC).
      put("gantt.maxUnits", GanttAttributeSpecs.MAX_UNITS_SPEC).
      put("gantt.work", GanttAttributeSpecs.WORK_SPEC).
      put("gantt.slice", GanttAttributeSpecs.SLICE_NAME_SPEC).
      put("gantt.levelingDelay", GanttAttributeSpecs.LEVELING_DELAY_SPEC).
      put("gantt.duration", GanttAttributeSpecs.DURATION_SPEC).
      put("gantt.fixedDuration", GanttAttributeSpecs.FIXED_DURATION_SPEC).
      put("gantt.appearance", GanttAttributeSpecs.APPEARANCE_SPEC).
      put("gantt.manualStart", GanttAttributeSpecs.MANUAL_START_HTML_SPEC).
      put("gantt.manualFinish", GanttAttributeSpecs.MANUAL_FINISH_HTML_SPEC).
      put("gantt.manualMilestoneDate", GanttAttributeSpecs.MANUAL_MILESTONE_DATE_HTML_SPEC).
      put("gantt.schedulingMode", GanttAttributeSpecs.SCHEDULING_MODE_SPEC).
      put("gantt.schedulingError", GanttAttributeSpecs.SCHEDULING_ERROR_NUMBER_SPEC).
      put("gantt.resource", GanttAttributeSpecs.RESOURCE_HTML_SPEC).
      put("gantt.levelingPriority", GanttAttributeSpecs.LEVELING_PRIORITY_SPEC).
      put("gantt.totalSlack", GanttAttributeSpecs.TOTAL_SLACK_DURATION_SPEC).
      put("gantt.freeSlack", GanttAttributeSpecs.FREE_SLACK_DURATION_SPEC).
      build();

  /**
   * Fields the Excel subclass formats as date-time cells; package-private so subclasses in this
   * package can read it.
   */
  static final List<String> TIME_SPEC_IDS = Collections.unmodifiableList(
      Arrays.asList("gantt.start", "gantt.finish", "gantt.milestoneDate", "gantt.manualStart",
          "gantt.manualFinish", "gantt.manualMilestoneDate"));

  @Nullable
  @Override
  public ExportRenderer<?, ?> getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context) throws StructureProviderException {
    // Columns from other sources are not handled and yield no renderer.
    if (!GANTT_KEY.equals(columnSpec.getKey()))
      return null;

    Map<String, Object> columnParams = columnSpec.getParameters();

    String field = StructureUtil.getSingleParameter(columnParams, "field");
    // A missing or empty field is an error, while an unknown field only yields null below.
    if (StringUtils.isEmpty(field))
      throw new StructureProviderException("field parameter is required");

    // An unknown field gives a null map lookup, which applyColumnParams passes through as null.
    AttributeSpec<?> attribute = applyColumnParams(GANTT_BAR_ATTRIBUTES_SPEC_MAP.get(field), columnParams);
    if (attribute == null) {
      return null;
    }
    String attributeSpecId = attribute.getId();

    // The localized default title is passed together with the column spec to build the name
    // feature.
    RendererFeature columnName = RendererFeature.General.name(columnSpec, getColumnName(context, field));

    // Progress is handled here for every format, before the subclass is consulted.
    if (GanttAttributeSpecs.PROGRESS_SPEC.getId().equals(attributeSpecId)) {
      return getProgressColumnRenderer(columnName, columnSpec, attribute);
    }

    return getColumnRenderer(columnName, columnSpec, attribute);
  }

  @NotNull
  private String getColumnName(ExportRequestContext context, String field) {
    // Joins the shared prefix text and the field's own text with one space.
    return context.getI18n().getText(COLUMN_TITLE_I18N_PREFIX) + " " +
        context.getI18n().getText(String.format(COLUMN_TITLE_I18N_KEY, field));
  }

  // Copies the gantt and baseline references from the column parameters into the attribute spec
  @Nullable
  private AttributeSpec<?> applyColumnParams(AttributeSpec<?> attributeSpec, Map<String, Object> columnParams) {
    // Null from an unknown field is passed through so the caller can return no renderer.
    if (attributeSpec == null) return null;

    AttributeSpec<?> resultSpec = attributeSpec;
    // Each present parameter is applied to the spec returned by the previous step, so both
    // references can build up; absent parameters leave the spec unchanged.
    for (String paramName : INCLUDE_TO_SPEC) {
      Object paramValue = columnParams.get(paramName);
      if (paramValue != null)
        resultSpec = resultSpec.withParam(paramName, paramValue);
    }
    return resultSpec;
  }

  @NotNull
  private static ExportRenderer<?, ?> getProgressColumnRenderer(RendererFeature name, ViewSpecification.Column columnSpec, AttributeSpec<?> attributeSpec) {
    // When displayPercents is true the printable cell shows percent text, otherwise a progress
    // bar; the Excel percentage style and right alignment apply in both cases.
    boolean displayPercents = StructureUtil.getSingleParameterBoolean(columnSpec.getParameters(), PARAMETER_DISPLAY_PERCENTS);
    return renderer(
        name,
        columnStyle(ExcelStyle.PERCENTAGE),
        rightAligned(),
        percentageStyle(displayPercents ? PERCENT_TEXT : PROGRESS_BAR),
        percentage(attributeSpec.as(NUMBER)));
  }

  /**
   * Called for every handled field except progress, with the reference parameters already on the
   * spec; may return null.
   */
  @Nullable
  protected abstract ExportRenderer<?, ?> getColumnRenderer(RendererFeature name, ViewSpecification.Column columnSpec, AttributeSpec<?> attributeSpec);

}
