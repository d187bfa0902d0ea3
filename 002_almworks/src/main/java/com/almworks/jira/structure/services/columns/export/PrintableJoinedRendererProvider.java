/*
 * Binds the joined-column renderer base to the printable format. For each column it builds a
 * header name feature and a cell feature over one HTML attribute spec per navigable field.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;

import java.util.ArrayList;
import java.util.List;

/**
 * Printable export of a joined column. The HTML of every field's attribute is joined in order into one
 * cell.
 */
public class PrintableJoinedRendererProvider extends AbstractJoinedRendererProvider {
  public PrintableJoinedRendererProvider(FieldManager fieldManager) {
    super(fieldManager, ExportFormat.PRINTABLE);
  }

  @Override
  protected ExportRenderer getColumnRenderer(ViewSpecification.Column columnSpec, final List<NavigableField> items, ExportRequestContext context) {
    // A name wrapped in braces is treated as an i18n key. For example, "{s.joined.title}" has its
    // braces stripped to "s.joined.title" and is replaced by that key's text. Any other name,
    // including null, is passed on unchanged.
    String name = columnSpec.getName();
    if (name != null && name.startsWith("{") && name.endsWith("}"))
      name = context.getI18nHelper().getText(name.substring(1, name.length() - 1));
    return FeatureBasedRenderer.renderer(RendererFeature.General.name(name, null, "sw.column.type.joined"),
      html(items));
  }

  /** The fields' HTML values in order; the cell counts as rendered even when every value is empty. */
  private static RendererFeature.PrintableCellFeature html(final List<NavigableField> items) {
    // Each field id becomes an attribute spec that requests the HTML value format, and the specs
    // keep the order of items.
    List<AttributeSpec<String>> attributes = new ArrayList<>(items.size());
    for (NavigableField item : items) {
      attributes.add(AttributeUtil.convertIssueFieldIdToAttributeSpec(item.getId(), ValueFormat.HTML));
    }
    return RendererFeature.Printable.htmlConcat(attributes);
  }
}
