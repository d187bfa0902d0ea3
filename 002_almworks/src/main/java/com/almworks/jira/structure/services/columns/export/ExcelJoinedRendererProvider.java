/*
 * Handles the joined and icons Excel columns by building one Excel field renderer per resolved
 * field, keeping the order of the column's fields parameter. Each renderer is named by its field's
 * column heading key. The whole list is given to JiraFieldUtils.putMultipleRenderers with the
 * request context, and the method itself returns null instead of a single renderer.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.ArrayList;
import java.util.List;

public class ExcelJoinedRendererProvider extends AbstractJoinedRendererProvider {
  public ExcelJoinedRendererProvider(FieldManager fieldManager) {
    super(fieldManager, ExportFormat.MS_EXCEL);
  }

  @Override
  protected ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, List<NavigableField> items, ExportRequestContext context) {
    List<ExportRenderer> renderers = new ArrayList<ExportRenderer>(items.size());
    for (NavigableField item : items) {
      // createRenderer returns null for the last viewed and thumbnail fields, and such nulls are
      // added to the list like any other entry.
      renderers.add(ExcelFieldRendererProvider.createRenderer(RendererFeature.General.name((String) null, null, item.getColumnHeadingKey()), item));
    }

    JiraFieldUtils.putMultipleRenderers(context, renderers);
    return null;
  }
}
