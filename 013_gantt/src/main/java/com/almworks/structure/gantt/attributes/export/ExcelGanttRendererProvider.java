/*
 * Picks Excel cell features for a Gantt attribute. Duration-format attributes become right-aligned
 * duration cells. The six time fields become right-aligned date-time cells that also carry the
 * HTML value as rich text, and all other fields are exported as rich text only.
 */
package com.almworks.structure.gantt.attributes.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.export.ExportRenderer;
import com.almworks.jira.structure.api.export.excel.ExcelStyle;
import com.almworks.jira.structure.api.view.ViewSpecification;
import com.almworks.structure.commons.export.RendererFeature;

import static com.almworks.jira.structure.api.attribute.ValueFormat.DURATION;
import static com.almworks.jira.structure.api.attribute.ValueFormat.HTML;
import static com.almworks.jira.structure.api.attribute.ValueFormat.TIME;
import static com.almworks.structure.commons.export.FeatureBasedRenderer.renderer;
import static com.almworks.structure.commons.export.RendererFeature.Excel.columnStyle;
import static com.almworks.structure.commons.export.RendererFeature.Excel.richText;
import static com.almworks.structure.commons.export.RendererFeature.Excel.rightAligned;
import static com.almworks.structure.commons.export.RendererFeature.General.datetime;
import static com.almworks.structure.commons.export.RendererFeature.General.duration;

public class ExcelGanttRendererProvider extends AbstractGanttRendererProvider {
  @Override
  protected ExportRenderer<?, ?> getColumnRenderer(RendererFeature name, ViewSpecification.Column columnSpec, AttributeSpec<?> attributeSpec) {
    String attributeSpecId = attributeSpec.getId();
    // The duration check runs first, so a spec that is a duration never reaches the time or
    // rich-text branches.
    if (attributeSpec.is(DURATION)) {
      return renderer(
          name,
          columnStyle(ExcelStyle.DURATION),
          rightAligned(),
          duration(attributeSpec.as(DURATION)));
    }

    // The HTML form is built once and shared by both remaining branches.
    RendererFeature html = richText(attributeSpec.as(HTML));
    // Membership is tested by spec id, e.g. "gantt.finish" is a time field while "gantt.slice" is
    // not.
    if (TIME_SPEC_IDS.contains(attributeSpecId)) {
      return renderer(
          name,
          columnStyle(ExcelStyle.DATETIME),
          rightAligned(),
          datetime(attributeSpec.as(TIME)),
          html);
    } else {
      // Every remaining field, such as type or resource, gets only the title and the HTML value.
      return renderer(
          name,
          html);
    }
  }
}
