/*
 * Builds the printable-export renderer for the icons column. The provider declines any other
 * format or column key and resolves each id in the column's "fields" parameter to an icon data
 * field. It then hands that list to a cell feature that joins the fields' HTML. Configuration
 * errors surface once, when the renderer is requested, not per row, and the order of ids in the
 * parameter is the order of icons in the cell.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.api.column.printable.PrintableCell;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.issuedata.IconDataProvider;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrintableIconsRendererProvider implements ExportRendererProvider {

  /**
   * Returns null, meaning no renderer, for a non-printable format or a key other than "icons". An
   * empty "fields" list or any id that getIconField cannot resolve aborts with
   * StructureColumnException before a renderer is built.
   */
  @Nullable
  @Override
  public ExportRenderer getColumnRenderer(@NotNull ExportFormat exportFormat, @NotNull ViewSpecification.Column columnSpec, @NotNull ColumnRequestContext context)
    throws StructureColumnException {
    if (exportFormat != ExportFormat.PRINTABLE || !"icons".equals(columnSpec.getKey()))
      return null;
    List<String> fieldIds = StructureUtil.getMultiParameter(columnSpec.getParameters(), "fields");
    if (fieldIds.isEmpty())
      throw new StructureColumnException("fields parameter is required");
    List<IssueDataField> fields = new ArrayList<IssueDataField>(fieldIds.size());
    for (String fieldId : fieldIds) {
      IssueDataField field = IconDataProvider.getIconField(fieldId, true);
      if (field == null)
        throw new StructureColumnException("field " + fieldId + " is not supported");
      fields.add(field);
    }
    return FeatureBasedRenderer.renderer(
      RendererFeature.General.name(columnSpec, null, "sw.column.type.icons"),
      html(fields));
  }

  private static RendererFeature.PrintableCellFeature html(final List<IssueDataField> fields) {
    return new RendererFeature.PrintableCellFeature() {
      @Override
      protected boolean render0(PrintableCell cell, IssueRow row, ColumnRenderContext context) {
        Issue issue = row.getIssue();
        if (issue == null)
          return true;
        // Empty values are skipped: with fields a and b where only b yields HTML, the cell holds
        // just b's markup. If no field yields any, the cell gets an empty string and still counts
        // as rendered.
        StringBuilder b = new StringBuilder();
        for (IssueDataField field : fields) {
          String html = field.getIssueDataValue(issue, context);
          if (StringUtils.isNotEmpty(html))
            b.append(html);
        }
        cell.setHtml(b.toString());
        cell.addClasses("s-icons");
        return true;
      }
    };
  }
}
