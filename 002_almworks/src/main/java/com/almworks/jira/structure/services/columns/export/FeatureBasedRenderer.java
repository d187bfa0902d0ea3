/*
 * Combines a list of renderer features into one export renderer. The constructor splits the
 * features by kind and keeps argument order within each kind. Column features all run once when
 * the column is configured. Cell features are tried in turn for each cell, and features of neither
 * kind are dropped.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.export.ExportCell;
import com.almworks.jira.structure.api.column.export.ExportColumn;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.IssueRow;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class FeatureBasedRenderer implements ExportRenderer {
  private final List<RendererFeature.ColumnFeature> myColumnFeatures = new ArrayList<RendererFeature.ColumnFeature>();
  private final List<RendererFeature.CellFeature> myCellFeatures = new ArrayList<RendererFeature.CellFeature>();

  public static FeatureBasedRenderer renderer(RendererFeature... features) {
    return new FeatureBasedRenderer(features);
  }

  private FeatureBasedRenderer(RendererFeature... features) {
    for(RendererFeature rf : features) {
      // Column features are tested first, so a feature that is both kinds is only ever used as a
      // column feature.
      if(rf instanceof RendererFeature.ColumnFeature)
        myColumnFeatures.add((RendererFeature.ColumnFeature) rf);
      else if(rf instanceof RendererFeature.CellFeature)
        myCellFeatures.add((RendererFeature.CellFeature) rf);
    }
  }

  @Override
  public void configureColumn(@NotNull ExportColumn column, @NotNull ColumnRenderContext context) {
    // Every column feature runs, in the order it was passed in, with no early stop.
    for(RendererFeature.ColumnFeature cf : myColumnFeatures)
      cf.configure(column, context);
  }

  /**
   * Feature order from the factory call is the priority order. If every cell feature returns
   * false, nothing after them writes to the cell.
   */
  @Override
  public void renderCell(@NotNull ExportCell cell, @NotNull IssueRow row, @NotNull ColumnRenderContext context) {
    // the first cell feature that renders the cell wins
    for(RendererFeature.CellFeature cf : myCellFeatures)
      if(cf.render(cell, row, context))
        break;
  }
}
