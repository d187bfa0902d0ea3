package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.excel.ExcelCell;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.api.column.printable.PrintableCell;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.atlassian.jira.issue.fields.FieldManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the "main" column for every format; its header is named after the summary field.
 */
public class MainRendererProvider implements ExportRendererProvider {
  private final FieldManager myFieldManager;

  public MainRendererProvider(FieldManager fieldManager) {
    myFieldManager = fieldManager;
  }

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException
  {
    if(!"main".equals(columnSpec.getKey()))
      return null;
    // Both the printable and the Excel cell features are listed, with the header class "s-mn" and
    // multiline output for printable.
    return FeatureBasedRenderer.renderer(RendererFeature.General.name(columnSpec, myFieldManager.getField("summary")),
      RendererFeature.Printable.multiline(true),
      RendererFeature.Printable.headerClasses("s-mn"),
      PRINTABLE_MAIN,
      EXCEL_MAIN);
  }

  private static final RendererFeature.PrintableCellFeature PRINTABLE_MAIN = new RendererFeature.PrintableCellFeature() {
    @Override
    protected boolean render0(PrintableCell cell, IssueRow row, ColumnRenderContext context) {
      // Every printable cell gets the "pad" class.
      cell.setText(row.getIssue().getSummary());
      cell.addClasses("pad");
      return true;
    }
  };

  private static final RendererFeature.ExcelCellFeature EXCEL_MAIN = new RendererFeature.ExcelCellFeature() {
    @Override
    protected boolean render0(ExcelCell cell, IssueRow row, ColumnRenderContext context) {
      cell.setText(row.getIssue().getSummary());
      // The Excel indent equals the row depth, so tree level shows as indentation, e.g. depth 2
      // gives indent 2.
      cell.setIndention(row.getDepth());
      return true;
    }
  };
}
