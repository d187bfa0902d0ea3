package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.jira.structure.services.columns.ColumnUtils;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.web.component.TableLayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel has no single joined renderer: each field gets its own, stored in the context, and null is
 * returned.
 */
public class ExcelJoinedRendererProvider extends AbstractJoinedRendererProvider {
  public ExcelJoinedRendererProvider(TableLayoutUtils layoutUtils) {
    super(layoutUtils, ExportFormat.MS_EXCEL);
  }

  @Override
  protected ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, List<ColumnLayoutItem> items, ColumnRequestContext context) {
    List<ExportRenderer> renderers = new ArrayList<ExportRenderer>(items.size());
    for (ColumnLayoutItem item : items) {
      // Each part is named after its own field, not the joined column. Null renderers for skipped
      // fields are added as they are.
      renderers.add(ExcelFieldRendererProvider.createRenderer(RendererFeature.General.name(item), item));
    }

    ColumnUtils.putMultipleRenderers(context, renderers);
    return null;
  }
}
