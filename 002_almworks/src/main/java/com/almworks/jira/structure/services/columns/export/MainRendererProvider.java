/*
 * Serves the "main" column with one feature-based renderer that holds both a printable and an
 * Excel cell feature. The printable feature writes the summary HTML and adds a padding class. The
 * Excel feature writes rich text from the same HTML and indents it by the row's depth. The export
 * format passed in is not examined, only the column key.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.export.ExportRow;
import com.almworks.jira.structure.api.export.excel.ExcelCell;
import com.almworks.jira.structure.api.export.printable.PrintableCell;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.atlassian.jira.issue.fields.FieldManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the "main" column for every format; its header is named after the summary field, its cells are the rows'
 * summaries (the summary attribute in HTML, which every item type answers).
 */
public class MainRendererProvider implements ExportRendererProvider {
  /**
   * Used only to look up the summary field that names the column header.
   */
  private final FieldManager myFieldManager;

  public MainRendererProvider(FieldManager fieldManager) {
    myFieldManager = fieldManager;
  }

  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ExportRequestContext context)
    throws StructureProviderException
  {
    // Any column key other than "main" gets null.
    if(!"main".equals(columnSpec.getKey()))
      return null;
    // The header name comes from the column spec together with the field found under the id
    // "summary". The multiline flag and the "s-mn" header class are printable features.
    return FeatureBasedRenderer.renderer(RendererFeature.General.name(columnSpec, myFieldManager.getField("summary")),
      RendererFeature.Printable.multiline(true),
      RendererFeature.Printable.headerClasses("s-mn"),
      PRINTABLE_MAIN,
      EXCEL_MAIN);
  }

  private static final RendererFeature.PrintableCellFeature PRINTABLE_MAIN = new RendererFeature.PrintableCellFeature(CoreAttributeSpecs.SUMMARY) {
    @Override
    protected boolean render0(PrintableCell cell, ExportRow row, ExportRenderContext context) {
      // render0 always returns true here, so no later cell feature is tried for a printable cell.
      cell.setHtml(row.get(CoreAttributeSpecs.SUMMARY));
      cell.addClasses("pad");
      return true;
    }
  };

  private static final RendererFeature.ExcelCellFeature EXCEL_MAIN = new RendererFeature.ExcelCellFeature(CoreAttributeSpecs.SUMMARY) {
    @Override
    protected boolean render0(ExcelCell cell, ExportRow row, ExportRenderContext context) {
      // The indentation level is the row's depth as is; for example, a row at depth 2 gets
      // indention 2, so the column shows the hierarchy.
      cell.setRichTextFromHtml(row.get(CoreAttributeSpecs.SUMMARY));
      cell.setIndention(row.getDepth());
      return true;
    }
  };
}
