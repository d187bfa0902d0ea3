/*
 * Supplies the export renderer for the progress column, backed by a progress aggregate built from
 * the column spec. The returned renderer bundles features for several formats, and each column
 * feature's configure acts only on the column class it targets, so the Excel styling and the
 * printable percentage style each reach only their own output. The displayPercents parameter
 * chooses between percent text and a progress bar in printable output.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.excel.ExcelStyle;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.column.printable.PercentageStyle;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ProgressAggregateFactoryInternal;
import com.almworks.jira.structure.util.StructureUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressRendererProvider implements ExportRendererProvider {
  public static final String PARAMETER_DISPLAY_PERCENTS = "displayPercents";

  private final ProgressAggregateFactoryInternal myProgressAggregateFactory;

  public ProgressRendererProvider(ProgressAggregateFactoryInternal progressAggregateFactory) {
    myProgressAggregateFactory = progressAggregateFactory;
  }

  /**
   * Unlike the icons provider, this method never checks the export format; only the key "progress"
   * decides whether a renderer is returned.
   */
  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException {

    if (!"progress".equals(columnSpec.getKey()))
      return null;

    Aggregate<? extends ProgressResult> aggregate = myProgressAggregateFactory.getForViewSpec(columnSpec);
    boolean displayPercents = StructureUtil.getSingleParameterBoolean(columnSpec.getParameters(), PARAMETER_DISPLAY_PERCENTS);
    // Registers the aggregate with the request before any row is rendered. The percentage cell
    // feature later reads per-row values from the render context's prepared aggregates and leaves
    // the cell unrendered when no progress is found.
    context.prepareAggregate(aggregate);

    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "s.columns.progress.name"),
      RendererFeature.Excel.columnStyle(ExcelStyle.PERCENTAGE),
      RendererFeature.Excel.rightAligned(),
      RendererFeature.Printable.percentageStyle(displayPercents ? PercentageStyle.PERCENT_TEXT : PercentageStyle.PROGRESS_BAR),
      RendererFeature.General.percentage(aggregate)
    );
  }

}
