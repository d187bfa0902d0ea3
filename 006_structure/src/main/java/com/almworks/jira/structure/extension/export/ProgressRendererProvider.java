/*
 * Builds export renderers for columns keyed "progress". Column parameters are copied into a
 * "progress" attribute spec with NUMBER format, and which extra parameters are added depends on
 * basedOn and weightBy. The value is rendered as a percentage, shown in printable output as text
 * or as a progress bar according to displayPercents.
 */
package com.almworks.jira.structure.extension.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.export.printable.PercentageStyle;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider of renderer for progress columns
 */
public class ProgressRendererProvider implements ExportRendererProvider {
  public static final String PARAMETER_DISPLAY_PERCENTS = "displayPercents";

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context)
    throws StructureProviderException
  {
    // Any other column key gets no renderer from this provider.
    if (!"progress".equals(columnSpec.getKey())) {
      return null;
    }

    Map<String,Object> params = columnSpec.getParameters();
    String basedOn = StructureUtil.getSingleParameter(params, "basedOn");
    boolean resolvedComplete = StructureUtil.getSingleParameterBoolean(params, "resolvedComplete");
    boolean includeSelf = StructureUtil.getSingleParameterBoolean(params, "includeSelf");
    // These three parameters are always set; each later withParam result is reassigned, so only
    // the final spec is used by the renderer.
    AttributeSpec<Number> attributeSpec
      = new AttributeSpec<Number>("progress", ValueFormat.NUMBER)
      .withParam("basedOn", basedOn)
      .withParam("resolvedComplete", resolvedComplete)
      .withParam("includeSelf", includeSelf);
    // weightByField is read only when weightBy is present; a field given without weightBy is
    // ignored.
    String weightBy = StructureUtil.getSingleParameter(params, "weightBy");
    if (weightBy != null) {
      attributeSpec = attributeSpec.withParam("weightBy", weightBy);
      String weightFieldId = StructureUtil.getSingleParameter(params, "weightByField");
      if (weightFieldId != null) {
        attributeSpec = attributeSpec.withParam("weightByField", weightFieldId);
      }
    }

    // basedOn selects the extra parameters: "status" adds statuses with "percents", "category"
    // adds categories with "categoryPercents", "percentfield" adds the field id, and any other
    // value adds nothing.
    if ("status".equals(basedOn)) {
      List<String> statuses = StructureUtil.getMultiParameter(params, "statuses");
      List<Long> percents = StructureUtil.getMultiParameterLong(params, "percents");
      attributeSpec = attributeSpec.withParam("statuses", statuses)
        .withParam("percents", percents);
    } else if ("category".equals(basedOn)) {
      List<String> categories = StructureUtil.getMultiParameter(params, "categories");
      List<Long> percents = StructureUtil.getMultiParameterLong(params, "categoryPercents");
      attributeSpec = attributeSpec.withParam("categories", categories)
        .withParam("categoryPercents", percents);
    } else if ("percentfield".equals(basedOn)) {
      String percentFieldId = StructureUtil.getSingleParameter(params, "percentField");
      attributeSpec = attributeSpec.withParam("percentField", percentFieldId);
    }

    // This flag affects only printable output; the Excel style below is always percentage.
    boolean displayPercents = StructureUtil.getSingleParameterBoolean(params, PARAMETER_DISPLAY_PERCENTS);

    // The percentage feature reads the built spec, and the printable style is text when
    // displayPercents is set and a progress bar otherwise.
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "s.columns.progress.name"),
      RendererFeature.Excel.columnStyle(ExcelStyle.PERCENTAGE),
      RendererFeature.Excel.rightAligned(),
      RendererFeature.Printable.percentageStyle(displayPercents ? PercentageStyle.PERCENT_TEXT : PercentageStyle.PROGRESS_BAR),
      RendererFeature.General.percentage(attributeSpec));
  }
}
