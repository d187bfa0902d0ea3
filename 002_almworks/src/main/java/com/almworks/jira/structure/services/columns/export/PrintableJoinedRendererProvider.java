package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.column.export.IssueRow;
import com.almworks.jira.structure.api.column.printable.PrintableCell;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Printable export of a joined column. The HTML of every layout item is joined in order into one
 * cell.
 */
public class PrintableJoinedRendererProvider extends AbstractJoinedRendererProvider {
  public PrintableJoinedRendererProvider(TableLayoutUtils tableLayoutUtils) {
    super(tableLayoutUtils, ExportFormat.PRINTABLE);
  }

  @Override
  protected ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, final List<ColumnLayoutItem> items, ColumnRequestContext context) {
    String name = columnSpec.getName();
    // A name in braces is an i18n key, so "{a.b}" becomes the translation of "a.b". Any other name
    // is used as given, null included.
    if (name != null && name.startsWith("{") && name.endsWith("}"))
      name = context.getI18nHelper().getText(name.substring(1, name.length() - 1));
    return FeatureBasedRenderer.renderer(RendererFeature.General.name(name, null, "sw.column.type.joined"),
      html(items));
  }

  private static RendererFeature.PrintableCellFeature html(final List<ColumnLayoutItem> items) {
    return new RendererFeature.PrintableCellFeature() {
      @Override
      protected boolean render0(PrintableCell cell, IssueRow row, ColumnRenderContext context) {
        // Fetched once per cell and passed with every item.
        Set<String> thrown = ColumnUtils.getThrownExceptionKeys(context);
        StringBuilder b = new StringBuilder();
        for (ColumnLayoutItem item : items) {
          // Render params are empty here, unlike the Excel rich-text path, which passes its own
          // map.
          String html = Util.getHtmlSafe(item, Collections.EMPTY_MAP, row.getIssue(), thrown);
          if (StringUtils.isNotEmpty(html))
            b.append(html);
        }
        // Always reports the cell as rendered, even when every item was empty.
        cell.setHtml(b.toString());
        return true;
      }
    };
  }
}
