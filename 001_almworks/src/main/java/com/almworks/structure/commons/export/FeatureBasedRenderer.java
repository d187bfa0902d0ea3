/*
 * Builds an export renderer out of RendererFeature objects, splitting them at construction into
 * column features and cell features. prepare lets every feature of both kinds require what it
 * needs, column features first. configureColumn runs every column feature on the column, and each
 * one decides by the column's type whether it applies. renderCell offers the cell to the cell
 * features in the order they were passed and stops at the first one that reports it rendered the
 * cell. The two lists are filled once in the constructor and not changed afterwards.
 */
package com.almworks.structure.commons.export;

import com.almworks.jira.structure.api.export.ExportCell;
import com.almworks.jira.structure.api.export.ExportColumn;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link ExportRenderer} which configures columns and renders cells using several registered
 * {@link RendererFeature}s. Cell features are tried in order until one of them renders the cell.
 */
public final class FeatureBasedRenderer implements ExportRenderer {
  private final List<RendererFeature.ColumnFeature> myColumnFeatures = new ArrayList<RendererFeature.ColumnFeature>();
  private final List<RendererFeature.CellFeature> myCellFeatures = new ArrayList<RendererFeature.CellFeature>();

  /**
   * Features keep their argument order, which matters for cell features because the earliest one
   * that succeeds wins.
   */
  public static FeatureBasedRenderer renderer(RendererFeature... features) {
    return new FeatureBasedRenderer(features);
  }

  private FeatureBasedRenderer(RendererFeature... features) {
    // A feature that is neither a column feature nor a cell feature lands in neither list and is
    // never called.
    for (RendererFeature rf : features) {
      if (rf instanceof RendererFeature.ColumnFeature) {
        myColumnFeatures.add((RendererFeature.ColumnFeature) rf);
      } else if (rf instanceof RendererFeature.CellFeature) {
        myCellFeatures.add((RendererFeature.CellFeature) rf);
      }
    }
  }

  @Override
  public void prepare(@NotNull ExportRequestContext context) {
    for (RendererFeature.ColumnFeature cf : myColumnFeatures) {
      cf.prepare(context);
    }
    for (RendererFeature.CellFeature cf : myCellFeatures) {
      cf.prepare(context);
    }
  }

  @Override
  public void configureColumn(@NotNull ExportColumn column, @NotNull ExportRenderContext context) {
    for (RendererFeature.ColumnFeature cf : myColumnFeatures) {
      cf.configure(column, context);
    }
  }

  @Override
  public void renderCell(@NotNull ExportCell cell, @NotNull ExportRow row, @NotNull ExportRenderContext context) {
    // If no feature returns true, the cell is left as the export framework supplied it.
    for (RendererFeature.CellFeature cf : myCellFeatures) {
      if (cf.render(cell, row, context)) {
        break;
      }
    }
  }
}
