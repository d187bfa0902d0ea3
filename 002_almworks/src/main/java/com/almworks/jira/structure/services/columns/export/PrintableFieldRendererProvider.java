/*
 * Builds printable-format renderers for single issue fields. Each renderer gets the name feature
 * from the base class, a multiline flag, and an HTML cell feature. That feature reads the field's
 * attribute, converted from its id, in HTML format.
 */
package com.almworks.jira.structure.services.columns.export;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.structure.commons.export.FeatureBasedRenderer;
import com.almworks.structure.commons.export.RendererFeature;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Printable format renders every field as its attribute's HTML; only the multiline flag varies.
 */
public class PrintableFieldRendererProvider extends AbstractFieldRendererProvider {
  /**
   * Lists system field ids only; every custom field counts as multiline whether or not it appears
   * here.
   */
  private final Set<String> MULTILINE_FIELDS = ImmutableSet.of(
    "issuelinks",
    "labels",
    "environment",
    "description");

  public PrintableFieldRendererProvider(FieldManager fieldManager) {
    super(fieldManager, ExportFormat.PRINTABLE);
  }

  @Override
  protected ExportRenderer getColumnRenderer(RendererFeature name, NavigableField field) {
    // For example, "description" gives true, "summary" gives false, and any CustomField gives
    // true.
    boolean multiline = MULTILINE_FIELDS.contains(field.getId()) || field instanceof CustomField;
    return FeatureBasedRenderer.renderer(name,
      RendererFeature.Printable.multiline(multiline),
      RendererFeature.Printable.html(AttributeUtil.convertIssueFieldIdToAttributeSpec(field.getId(), ValueFormat.HTML)));
  }
}
