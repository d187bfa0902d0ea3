package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRenderer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Printable format renders every field as its layout HTML; only the multiline flag varies.
 */
public class PrintableFieldRendererProvider extends AbstractFieldRendererProvider {
  /**
   * System field ids whose HTML is rendered multiline; every custom field is treated as multiline
   * too.
   */
  private final Set<String> MULTILINE_FIELDS = ImmutableSet.of(
    "issuelinks",
    "labels",
    "environment",
    "description");

  public PrintableFieldRendererProvider(TableLayoutUtils layoutUtils) {
    super(layoutUtils, ExportFormat.PRINTABLE);
  }

  @Override
  protected ExportRenderer getColumnRenderer(RendererFeature name, ColumnLayoutItem layoutItem) {
    NavigableField field = layoutItem.getNavigableField();
    // The field is non-null here, since the base class returns null before calling this.
    boolean multiline = MULTILINE_FIELDS.contains(field.getId()) || field instanceof CustomField;
    return FeatureBasedRenderer.renderer(name,
      RendererFeature.Printable.multiline(multiline),
      RendererFeature.Printable.html(layoutItem));
  }
}
